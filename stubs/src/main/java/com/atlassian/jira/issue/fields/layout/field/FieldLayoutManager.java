// Stand-in for the host's field layouts (Jira is not available here): one layout for every issue,
// the default one (editable), in which a field is optional until made required.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.Issue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FieldLayoutManager {
    private final Set<String> requiredFieldIds = ConcurrentHashMap.newKeySet();

    private final EditableFieldLayout defaultLayout = new EditableFieldLayout() {
        @Override
        public FieldLayoutItem getFieldLayoutItem(String fieldId) {
            return () -> requiredFieldIds.contains(fieldId);
        }

        @Override
        public Long getId() {
            return 10000L;
        }

        @Override
        public String getName() {
            return "Default Field Configuration";
        }
    };

    public FieldLayout getFieldLayout(Issue issue) {
        return defaultLayout;
    }

    /**
     * The layouts an administrator may edit: the default one.
     */
    public List<EditableFieldLayout> getEditableFieldLayouts() {
        return List.of(defaultLayout);
    }

    public void setRequired(String fieldId, boolean required) {
        if (required) {
            requiredFieldIds.add(fieldId);
        } else {
            requiredFieldIds.remove(fieldId);
        }
    }
}
