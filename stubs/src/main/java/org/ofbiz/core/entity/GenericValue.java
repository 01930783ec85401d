// Stand-in for the host's generic entity values (Jira is not available here): a row of an entity,
// by field name.
package org.ofbiz.core.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class GenericValue {
    private final String entityName;
    private final Map<String, Object> fields;

    public GenericValue(String entityName, Map<String, ?> fields) {
        this.entityName = entityName;
        this.fields = new LinkedHashMap<>(fields);
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * An unknown field name gives null in this stub; OfBiz throws IllegalArgumentException for a
     * name outside the entity's model.
     */
    public Object get(String name) {
        return fields.get(name);
    }

    public String getString(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = fields.get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    public void set(String name, Object value) {
        fields.put(name, value);
    }

    public Map<String, Object> getAllFields() {
        return fields;
    }

    public String toString() {
        return entityName + fields;
    }
}
