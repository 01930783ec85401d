// Stand-in for the host's OfBiz entity store (Jira is not available here): rows of generic
// values per entity, in memory; a row created without an id gets the next one.
package com.atlassian.jira.ofbiz;

import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class OfBizDelegator {
    private final Map<String, List<GenericValue>> rowsByEntity = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(10000);

    public GenericValue createValue(String entityName, Map<String, Object> fields) {
        GenericValue value = new GenericValue(entityName, fields);
        if (value.get("id") == null) {
            value.set("id", nextId.incrementAndGet());
        }
        rowsByEntity.computeIfAbsent(entityName, e -> new CopyOnWriteArrayList<>()).add(value);
        return value;
    }

    public List<GenericValue> findByAnd(String entityName, List<EntityCondition> conditions) {
        return rowsByEntity.getOrDefault(entityName, List.of()).stream()
                .filter(row -> conditions.stream().allMatch(condition -> condition.matches(row)))
                .collect(Collectors.toList());
    }

    public List<GenericValue> findByAnd(String entityName, Map<String, ?> fields) {
        List<EntityCondition> conditions = new ArrayList<>();
        fields.forEach((field, value) -> conditions.add(new EntityExpr(field, EntityOperator.EQUALS, value)));
        return findByAnd(entityName, conditions);
    }

    public List<GenericValue> findByAnd(String entityName, Map<String, ?> fields, List<String> orderBy) {
        List<GenericValue> rows = findByAnd(entityName, fields);
        for (int i = orderBy.size() - 1; i >= 0; i--) {
            String field = orderBy.get(i);
            rows.sort(Comparator.comparing(row -> (Comparable) row.get(field), Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return rows;
    }

    public GenericValue findByPrimaryKey(String entityName, Map<String, ?> key) {
        List<GenericValue> rows = findByAnd(entityName, key);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
