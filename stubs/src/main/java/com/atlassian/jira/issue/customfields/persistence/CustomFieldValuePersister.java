// Stand-in for the host's custom field value store (Jira is not available here): the values of
// each field on each issue, in memory.
package com.atlassian.jira.issue.customfields.persistence;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CustomFieldValuePersister {
    private final Map<String, Map<Long, List<Object>>> values = new ConcurrentHashMap<>();

    public void createValues(CustomField field, Long issueId, Collection<?> newValues) {
        updateValues(field, issueId, newValues);
    }

    /**
     * Replaces the issue's values of the field; null or none removes them.
     */
    public void updateValues(CustomField field, Long issueId, Collection<?> newValues) {
        Map<Long, List<Object>> fieldValues = values.computeIfAbsent(field.getId(), id -> new ConcurrentHashMap<>());
        if (newValues == null || newValues.isEmpty()) {
            fieldValues.remove(issueId);
        } else {
            fieldValues.put(issueId, List.copyOf(newValues));
        }
    }

    public List<Object> getValues(CustomField field, Long issueId) {
        return values.getOrDefault(field.getId(), Map.of()).getOrDefault(issueId, List.of());
    }
}
