// Stand-in for the host's custom field value store (Jira is not available here): the values of
// each field on each issue, as CustomFieldValue rows (issue, customfield, stringvalue) of the
// host's entity store.
package com.atlassian.jira.issue.customfields.persistence;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.ofbiz.OfBizDelegator;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CustomFieldValuePersister {
    private static final String ENTITY = "CustomFieldValue";

    private final OfBizDelegator delegator;

    public CustomFieldValuePersister(OfBizDelegator delegator) {
        this.delegator = delegator;
    }

    public void createValues(CustomField field, Long issueId, Collection<?> newValues) {
        updateValues(field, issueId, newValues);
    }

    /**
     * Replaces the issue's values of the field; null or none removes them.
     */
    public synchronized void updateValues(CustomField field, Long issueId, Collection<?> newValues) {
        delegator.removeByAnd(ENTITY, key(field, issueId));
        if (newValues != null) {
            for (Object value : newValues) {
                Map<String, Object> row = key(field, issueId);
                row.put("stringvalue", String.valueOf(value));
                delegator.createValue(ENTITY, row);
            }
        }
    }

    public List<Object> getValues(CustomField field, Long issueId) {
        return delegator.findByAnd(ENTITY, key(field, issueId)).stream().map(row -> row.get("stringvalue")).collect(Collectors.toList());
    }

    private static Map<String, Object> key(CustomField field, Long issueId) {
        Map<String, Object> key = new LinkedHashMap<>();
        key.put("issue", issueId);
        key.put("customfield", field.getIdAsLong());
        return key;
    }
}
