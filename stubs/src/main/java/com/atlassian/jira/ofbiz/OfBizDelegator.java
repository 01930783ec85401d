// Stand-in for the host's OfBiz entity store (Jira is not available here): rows of generic values
// per entity, kept in the host's database (one table, the fields as JSON); a row created without
// an id gets the next one.
package com.atlassian.jira.ofbiz;

import com.atlassian.jira.standin.Jdbc;
import com.google.gson.Gson;

import org.ofbiz.core.entity.EntityCondition;
import org.ofbiz.core.entity.EntityExpr;
import org.ofbiz.core.entity.EntityOperator;
import org.ofbiz.core.entity.GenericValue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.sql.DataSource;

public class OfBizDelegator {
    private final DataSource dataSource;
    private final Gson gson = new Gson();

    public OfBizDelegator(DataSource dataSource) {
        this.dataSource = dataSource;
        update("CREATE TABLE IF NOT EXISTS \"OFBIZ_VALUE\" (\"ENTITY_NAME\" VARCHAR(255), \"ID\" BIGINT, \"FIELDS\" CLOB)");
    }

    public synchronized GenericValue createValue(String entityName, Map<String, Object> fields) {
        GenericValue value = new GenericValue(entityName, fields);
        if (value.get("id") == null) {
            value.set("id", nextId());
        }
        update("INSERT INTO \"OFBIZ_VALUE\" VALUES (?, ?, ?)", entityName, value.getLong("id"), gson.toJson(value.getAllFields()));
        return value;
    }

    public List<GenericValue> findByAnd(String entityName, List<EntityCondition> conditions) {
        return rows(entityName).stream()
                .filter(row -> conditions.stream().allMatch(condition -> condition.matches(row)))
                .collect(Collectors.toList());
    }

    public List<GenericValue> findByAnd(String entityName, Map<String, ?> fields) {
        return findByAnd(entityName, conditions(fields));
    }

    public List<GenericValue> findByAnd(String entityName, Map<String, ?> fields, List<String> orderBy) {
        List<GenericValue> rows = findByAnd(entityName, fields);
        for (int i = orderBy.size() - 1; i >= 0; i--) {
            String field = orderBy.get(i);
            // Each orderBy entry is taken as a plain field name and sorted ascending, so a " DESC"
            // suffix, which the host accepts, is not honoured here.
            rows.sort(Comparator.comparing(row -> (Comparable) row.get(field), Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return rows;
    }

    public GenericValue findByPrimaryKey(String entityName, Map<String, ?> key) {
        List<GenericValue> rows = findByAnd(entityName, key);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public int removeByAnd(String entityName, Map<String, ?> fields) {
        List<GenericValue> rows = findByAnd(entityName, fields);
        rows.forEach(row -> update("DELETE FROM \"OFBIZ_VALUE\" WHERE \"ENTITY_NAME\" = ? AND \"ID\" = ?", entityName, row.getLong("id")));
        return rows.size();
    }

    private static List<EntityCondition> conditions(Map<String, ?> fields) {
        List<EntityCondition> conditions = new ArrayList<>();
        fields.forEach((field, value) -> conditions.add(new EntityExpr(field, EntityOperator.EQUALS, value)));
        return conditions;
    }

    @SuppressWarnings("unchecked")
    private List<GenericValue> rows(String entityName) {
        List<GenericValue> rows = new ArrayList<>();
        try (Connection c = dataSource.getConnection();
             PreparedStatement select = c.prepareStatement("SELECT \"FIELDS\" FROM \"OFBIZ_VALUE\" WHERE \"ENTITY_NAME\" = ? ORDER BY \"ID\"")) {
            select.setString(1, entityName);
            try (ResultSet rs = select.executeQuery()) {
                while (rs.next()) {
                    // Any whole-number value comes back as a Long, even one stored as a Double,
                    // whereas the host keeps each field's declared type.
                    Map<String, Object> fields = new LinkedHashMap<>();
                    // JSON numbers come back as doubles; the host's whole numbers are longs.
                    ((Map<String, Object>) gson.fromJson(rs.getString(1), Map.class)).forEach((name, value) -> fields.put(name,
                            value instanceof Double && (Double) value % 1 == 0 ? (Object) ((Double) value).longValue() : value));
                    rows.add(new GenericValue(entityName, fields));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    /**
     * Ids come from one counter shared by all entities (the largest stored id plus one, 10001 in
     * an empty table), unlike the host, which keeps a sequence per entity.
     */
    private long nextId() {
        try (Connection c = dataSource.getConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT COALESCE(MAX(\"ID\"), 10000) + 1 FROM \"OFBIZ_VALUE\"")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private void update(String sql, Object... params) {
        Jdbc.update(dataSource, sql, params);
    }
}
