// Stand-in for the host's field layouts (Jira is not available here): one layout, the default
// field configuration (id 10000), for every issue, in which a field is optional until made
// required.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.Issue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FieldLayoutManager {
    public static final long DEFAULT_LAYOUT_ID = 10000;

    private final Set<String> requiredFieldIds = ConcurrentHashMap.newKeySet();

    private final EditableFieldLayout defaultLayout = new EditableFieldLayout() {
        public Long getId() {
            return DEFAULT_LAYOUT_ID;
        }

        public String getName() {
            return "Default Field Configuration";
        }

        public FieldLayoutItem getFieldLayoutItem(String fieldId) {
            return new FieldLayoutItem() {
                public String getFieldId() {
                    return fieldId;
                }

                public boolean isRequired() {
                    return requiredFieldIds.contains(fieldId);
                }
            };
        }

        public void makeRequired(FieldLayoutItem fieldLayoutItem) {
            setRequired(fieldLayoutItem.getFieldId(), true);
        }

        public void makeOptional(FieldLayoutItem fieldLayoutItem) {
            setRequired(fieldLayoutItem.getFieldId(), false);
        }
    };

    /**
     * The issue is ignored here; Jira picks the layout from the field configuration scheme of the
     * issue's project, for the issue's type.
     */
    public FieldLayout getFieldLayout(Issue issue) {
        return defaultLayout;
    }

    public List<EditableFieldLayout> getEditableFieldLayouts() {
        return List.of(defaultLayout);
    }

    public EditableFieldLayout getEditableFieldLayout(Long id) {
        if (id == null || id != DEFAULT_LAYOUT_ID) {
            throw new IllegalArgumentException("No field configuration with id " + id);
        }
        return defaultLayout;
    }

    /**
     * Changes to the layout apply at once: nothing left to store.
     */
    public void storeEditableFieldLayout(EditableFieldLayout editableFieldLayout) {
    }

    public void setRequired(String fieldId, boolean required) {
        if (required) {
            requiredFieldIds.add(fieldId);
        } else {
            requiredFieldIds.remove(fieldId);
        }
    }
}
