// Stand-in for the host's field layouts (Jira is not available here): one layout for every issue,
// in which a field is optional until made required.
package com.atlassian.jira.issue.fields.layout.field;

import com.atlassian.jira.issue.Issue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FieldLayoutManager {
    private final Set<String> requiredFieldIds = ConcurrentHashMap.newKeySet();

    private final FieldLayout defaultLayout = fieldId -> () -> requiredFieldIds.contains(fieldId);

    public FieldLayout getFieldLayout(Issue issue) {
        return defaultLayout;
    }

    public void setRequired(String fieldId, boolean required) {
        if (required) {
            requiredFieldIds.add(fieldId);
        } else {
            requiredFieldIds.remove(fieldId);
        }
    }
}
