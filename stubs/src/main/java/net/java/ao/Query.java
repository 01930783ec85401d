// Stand-in for the host's ActiveObjects API (Jira is not available here): a query for find/stream/count.
package net.java.ao;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Select list, where clause with '?' parameters, aliases, inner joins, order, limit and offset.
 * Clauses are raw SQL with unquoted column names; the ActiveObjects stand-in quotes known columns.
 */
public class Query {
    private final String fields;
    private String whereClause;
    private Object[] whereParams = new Object[0];
    private final Map<Class<? extends RawEntity<?>>, String> aliases = new LinkedHashMap<>();
    private final Map<Class<? extends RawEntity<?>>, String> joins = new LinkedHashMap<>();
    private String orderClause;
    private int limit = -1;
    private int offset = -1;

    private Query(String fields) {
        this.fields = fields;
    }

    /** All columns of the queried entity. */
    public static Query select() {
        return new Query(null);
    }

    /** Comma-separated column list, e.g. "ID,NAME". */
    public static Query select(String fields) {
        return new Query(fields);
    }

    /** The entity type given to find, stream or count names the table. */
    public Query from(Class<? extends RawEntity<?>> tableType) {
        return this;
    }

    public Query where(String clause, Object... params) {
        whereClause = clause;
        setWhereParams(params);
        return this;
    }

    public Query alias(Class<? extends RawEntity<?>> table, String alias) {
        aliases.put(table, alias);
        return this;
    }

    public Query join(Class<? extends RawEntity<?>> join, String on) {
        joins.put(join, on);
        return this;
    }

    public Query order(String clause) {
        orderClause = clause;
        return this;
    }

    public Query limit(int limit) {
        this.limit = limit;
        return this;
    }

    public Query offset(int offset) {
        this.offset = offset;
        return this;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public void setWhereClause(String whereClause) {
        this.whereClause = whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }

    public void setWhereParams(Object[] whereParams) {
        this.whereParams = whereParams == null ? new Object[0] : whereParams;
    }

    /** The select list as given, or null for all columns. */
    public String getFields() {
        return fields;
    }

    public Map<Class<? extends RawEntity<?>>, String> getAliases() {
        return Collections.unmodifiableMap(aliases);
    }

    /** Joined entity type to its ON clause, in join order. */
    public Map<Class<? extends RawEntity<?>>, String> getJoins() {
        return Collections.unmodifiableMap(joins);
    }

    public String getOrderClause() {
        return orderClause;
    }

    /** -1 when not set. */
    public int getLimit() {
        return limit;
    }

    /** -1 when not set. */
    public int getOffset() {
        return offset;
    }
}
