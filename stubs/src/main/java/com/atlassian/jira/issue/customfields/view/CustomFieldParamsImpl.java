// Stand-in for the host (Jira is not available here): a custom field's input values by key (the
// plain values under the null key).
package com.atlassian.jira.issue.customfields.view;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomFieldParamsImpl implements CustomFieldParams {
    private final CustomField customField;
    private final Map<String, Collection<?>> values = new HashMap<>();

    public CustomFieldParamsImpl(CustomField customField, Object values) {
        this.customField = customField;
        if (values instanceof Map) {
            ((Map<?, ?>) values).forEach((key, value) -> this.values.put((String) key, value instanceof Collection ? (Collection<?>) value : List.of(value)));
        } else if (values instanceof Collection) {
            this.values.put(null, (Collection<?>) values);
        } else if (values != null) {
            this.values.put(null, List.of(values));
        }
    }

    public CustomField getCustomField() {
        return customField;
    }

    public Collection getAllValues() {
        List<Object> all = new ArrayList<>();
        values.values().forEach(all::addAll);
        return all;
    }

    public Collection getValuesForKey(String key) {
        return values.get(key);
    }

    public Collection getValuesForNullKey() {
        return values.getOrDefault(null, List.of());
    }

    public Object getFirstValueForNullKey() {
        Collection<?> nullKeyValues = getValuesForNullKey();
        return nullKeyValues.isEmpty() ? null : nullKeyValues.iterator().next();
    }

    public boolean isEmpty() {
        return getAllValues().isEmpty();
    }
}
