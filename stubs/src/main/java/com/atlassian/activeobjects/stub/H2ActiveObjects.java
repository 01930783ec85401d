// Stand-in for the host's ActiveObjects API (Jira is not available here): ActiveObjects over plain JDBC, written for H2 2.x.
package com.atlassian.activeobjects.stub;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.standin.Jdbc;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.EntityStreamCallback;
import net.java.ao.ManyToMany;
import net.java.ao.OneToMany;
import net.java.ao.Query;
import net.java.ao.RawEntity;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

/**
 * Entities are {@link Proxy} instances over the entity interfaces. Naming follows the host: table =
 * prefix + {@code @Table} value (or the interface name in UPPER_UNDERSCORE), column = accessor name in
 * UPPER_UNDERSCORE, entity-typed properties get an {@code _ID} suffix. Work outside
 * {@link #executeInTransaction} takes one connection per call from the DataSource (autocommit).
 */
public class H2ActiveObjects implements ActiveObjects {
    private final DataSource dataSource;
    private final String tablePrefix;
    private final List<Class<? extends RawEntity<?>>> entityTypes;
    private final Map<Class<?>, EntityInfo> infos = new ConcurrentHashMap<>();
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();

    @SafeVarargs
    public H2ActiveObjects(DataSource dataSource, String tablePrefix, Class<? extends RawEntity<?>>... entityTypes) {
        this.dataSource = dataSource;
        this.tablePrefix = tablePrefix;
        this.entityTypes = List.of(entityTypes);
    }

    /** Creates the tables of the entity types given to the constructor, adds missing columns, then the foreign keys. */
    public void createSchema() {
        withConnection(connection -> {
            try (Statement statement = connection.createStatement()) {
                for (Class<?> type : entityTypes) {
                    EntityInfo info = info(type);
                    statement.execute("CREATE TABLE IF NOT EXISTS " + quote(info.table)
                            + " (\"ID\" INTEGER AUTO_INCREMENT PRIMARY KEY)");
                    for (Column column : info.columns.values()) {
                        if (!column.name.equals("ID")) {
                            statement.execute("ALTER TABLE " + quote(info.table) + " ADD COLUMN IF NOT EXISTS "
                                    + quote(column.name) + " " + column.sqlType() + (column.unique ? " UNIQUE" : ""));
                        }
                    }
                }
                // As the host's ActiveObjects: a foreign key for each column that references another entity.
                for (Class<?> type : entityTypes) {
                    EntityInfo info = info(type);
                    for (Column column : info.columns.values()) {
                        if (column.reference) {
                            statement.execute("ALTER TABLE " + quote(info.table) + " ADD CONSTRAINT IF NOT EXISTS "
                                    + quote("fk_" + info.table.toLowerCase(Locale.ROOT) + "_" + column.name.toLowerCase(Locale.ROOT))
                                    + " FOREIGN KEY (" + quote(column.name) + ") REFERENCES " + quote(info(column.type).table) + " (\"ID\")");
                        }
                    }
                }
            }
            return null;
        });
    }

    // ---------------------------------------------------------------- ActiveObjects

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, DBParam... params) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (DBParam param : params) {
            values.put(param.getField(), param.getValue());
        }
        return create(type, values);
    }

    @Override
    public <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params) {
        EntityInfo info = info(type);
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        params.forEach((field, value) -> {
            columns.add(info.column(field).name);
            values.add(value);
        });
        String sql = columns.isEmpty()
                ? "INSERT INTO " + quote(info.table) + " DEFAULT VALUES"
                : "INSERT INTO " + quote(info.table) + " (" + String.join(", ", columns.stream().map(H2ActiveObjects::quote).toList())
                + ") VALUES (" + String.join(", ", columns.stream().map(c -> "?").toList()) + ")";
        Object id = withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql, new String[] {"ID"})) {
                bind(statement, values.toArray());
                statement.executeUpdate();
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    keys.next();
                    return keys.getInt(1);
                }
            }
        });
        return proxy(type, id, new HashMap<>());
    }

    @Override
    public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
        if (key == null) {
            return null;
        }
        EntityInfo info = info(type);
        List<String> names = new ArrayList<>(info.columns.keySet());
        String sql = "SELECT " + String.join(", ", names.stream().map(H2ActiveObjects::quote).toList())
                + " FROM " + quote(info.table) + " WHERE \"ID\" = ?";
        List<Map<String, Object>> rows = queryRows(sql, names, new Object[] {key});
        return rows.isEmpty() ? null : proxy(type, rows.get(0).get("ID"), rows.get(0));
    }

    @Override
    @SafeVarargs
    public final <T extends RawEntity<K>, K> T[] get(Class<T> type, K... keys) {
        T[] result = newArray(type, keys.length);
        for (int i = 0; i < keys.length; i++) {
            result[i] = get(type, keys[i]);
        }
        return result;
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
        return find(type, Query.select());
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
        return find(type, Query.select().where(criteria, parameters));
    }

    @Override
    public <T extends RawEntity<K>, K> T[] find(Class<T> type, Query query) {
        List<T> entities = select(type, query);
        return entities.toArray(newArray(type, entities.size()));
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, EntityStreamCallback<T, K> callback) {
        stream(type, Query.select(), callback);
    }

    @Override
    public <T extends RawEntity<K>, K> void stream(Class<T> type, Query query, EntityStreamCallback<T, K> callback) {
        // Rows are read completely before the callback runs, so the callback may use the store freely.
        // As in the host, streamed entities are read-only: their setters and save throw.
        for (T entity : select(type, query)) {
            handler(entity).readOnly = true;
            callback.onRowRead(entity);
        }
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type) {
        return count(type, Query.select());
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        return count(type, Query.select().where(criteria, parameters));
    }

    @Override
    public <K> int count(Class<? extends RawEntity<K>> type, Query query) {
        SqlBuilder sql = new SqlBuilder(info(type), query);
        List<Map<String, Object>> rows = queryRows("SELECT COUNT(*)" + sql.fromAndWhere(), List.of("COUNT"), query.getWhereParams());
        return ((Number) rows.get(0).get("COUNT")).intValue();
    }

    @Override
    public void delete(RawEntity<?>... entities) {
        for (RawEntity<?> entity : entities) {
            Handler handler = handler(entity);
            execute("DELETE FROM " + quote(handler.info.table) + " WHERE \"ID\" = ?", handler.id);
        }
    }

    @Override
    public <K> int deleteWithSQL(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
        SqlBuilder sql = new SqlBuilder(info(type), Query.select());
        String where = criteria == null || criteria.isBlank() ? "" : " WHERE " + sql.rewrite(criteria);
        return execute("DELETE FROM " + quote(sql.main.table) + where, parameters);
    }

    @Override
    public <T> T executeInTransaction(TransactionCallback<T> callback) {
        if (transaction.get() != null) {
            return callback.doInTransaction();
        }
        return Jdbc.inTransaction(dataSource, connection -> {
            transaction.set(connection);
            try {
                return callback.doInTransaction();
            } finally {
                transaction.remove();
            }
        });
    }

    // ---------------------------------------------------------------- queries

    private <T> List<T> select(Class<T> type, Query query) {
        SqlBuilder sql = new SqlBuilder(info(type), query);
        List<String> names = new ArrayList<>();
        String selectList = sql.selectList(names);
        // Only fields, joins, aliases, where, order, offset and limit are read from the Query. A
        // distinct() or group(...) set on it is ignored here, so such a query returns every
        // matching row, unlike the host's ActiveObjects.
        StringBuilder text = new StringBuilder("SELECT ").append(selectList).append(sql.fromAndWhere());
        if (query.getOrderClause() != null && !query.getOrderClause().isBlank()) {
            text.append(" ORDER BY ").append(sql.rewrite(query.getOrderClause()));
        }
        if (query.getOffset() >= 0) {
            text.append(" OFFSET ").append(query.getOffset()).append(" ROWS");
        }
        if (query.getLimit() >= 0) {
            text.append(" FETCH FIRST ").append(query.getLimit()).append(" ROWS ONLY");
        }
        List<T> entities = new ArrayList<>();
        for (Map<String, Object> row : queryRows(text.toString(), names, query.getWhereParams())) {
            entities.add(proxy(type, row.get("ID"), row));
        }
        return entities;
    }

    /** SQL text for one query: quotes known columns and aliases in the caller's raw clauses. */
    private final class SqlBuilder {
        final EntityInfo main;
        final Query query;
        final Set<String> columns = new HashSet<>();
        final Set<String> aliases = new HashSet<>();

        SqlBuilder(EntityInfo main, Query query) {
            this.main = main;
            this.query = query;
            columns.addAll(main.columns.keySet());
            query.getJoins().keySet().forEach(type -> columns.addAll(info(type).columns.keySet()));
            query.getAliases().values().forEach(alias -> aliases.add(alias.toUpperCase(Locale.ROOT)));
        }

        /** Prefix for the main table's columns: its alias, or its name when there are joins. */
        String qualifier() {
            String alias = query.getAliases().get(main.type);
            if (alias != null) {
                return quote(alias.toUpperCase(Locale.ROOT)) + ".";
            }
            return query.getJoins().isEmpty() ? "" : quote(main.table) + ".";
        }

        /** Select list; fills names with the column name read from each position. ID is always selected. */
        String selectList(List<String> names) {
            List<String> fields = new ArrayList<>();
            if (query.getFields() != null) {
                for (String field : query.getFields().split(",")) {
                    if (!field.isBlank()) {
                        fields.add(field.trim());
                    }
                }
            }
            if (fields.isEmpty() || fields.contains("*")) {
                fields = new ArrayList<>(main.columns.keySet());
            }
            List<String> parts = new ArrayList<>();
            for (String field : fields) {
                String name = field.substring(field.lastIndexOf('.') + 1).replace("\"", "").toUpperCase(Locale.ROOT);
                parts.add(field.contains(".") ? rewrite(field) : qualifier() + quote(name));
                names.add(name);
            }
            if (!names.contains("ID")) {
                parts.add(qualifier() + "\"ID\"");
                names.add("ID");
            }
            return String.join(", ", parts);
        }

        String fromAndWhere() {
            StringBuilder text = new StringBuilder(" FROM ").append(tableReference(main.type));
            query.getJoins().forEach((type, on) ->
                    text.append(" INNER JOIN ").append(tableReference(type)).append(" ON ").append(rewrite(on)));
            if (query.getWhereClause() != null && !query.getWhereClause().isBlank()) {
                text.append(" WHERE ").append(rewrite(query.getWhereClause()));
            }
            return text.toString();
        }

        private String tableReference(Class<?> type) {
            String alias = query.getAliases().get(type);
            return quote(info(type).table) + (alias == null ? "" : " AS " + quote(alias.toUpperCase(Locale.ROOT)));
        }

        /**
         * Quotes each word that is a known column, or a known alias followed by '.', leaving string
         * literals and quoted identifiers alone. "member.TEAM_ID" becomes "MEMBER"."TEAM_ID".
         */
        String rewrite(String clause) {
            StringBuilder out = new StringBuilder();
            int i = 0;
            while (i < clause.length()) {
                char c = clause.charAt(i);
                int end = i + 1;
                if (c == '\'' || c == '"') {
                    while (end < clause.length()) {
                        if (clause.charAt(end) == c && (end + 1 == clause.length() || clause.charAt(end + 1) != c)) {
                            end++;
                            break;
                        }
                        end += clause.charAt(end) == c ? 2 : 1;
                    }
                    out.append(clause, i, end);
                } else if (Character.isLetterOrDigit(c) || c == '_') {
                    while (end < clause.length() && (Character.isLetterOrDigit(clause.charAt(end)) || clause.charAt(end) == '_')) {
                        end++;
                    }
                    String word = clause.substring(i, end).toUpperCase(Locale.ROOT);
                    int next = end;
                    while (next < clause.length() && clause.charAt(next) == ' ') {
                        next++;
                    }
                    boolean qualifies = next < clause.length() && clause.charAt(next) == '.';
                    boolean known = !Character.isDigit(c) && (qualifies ? aliases.contains(word) : columns.contains(word));
                    out.append(known ? quote(word) : clause.substring(i, end));
                } else {
                    out.append(c);
                }
                i = end;
            }
            return out.toString();
        }
    }

    private List<Map<String, Object>> queryRows(String sql, List<String> names, Object[] params) {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                List<Map<String, Object>> rows = new ArrayList<>();
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        Map<String, Object> row = new HashMap<>();
                        for (int i = 0; i < names.size(); i++) {
                            row.put(names.get(i), resultSet.getObject(i + 1));
                        }
                        rows.add(row);
                    }
                }
                return rows;
            } catch (SQLException e) {
                throw new SQLException(e.getMessage() + " [SQL: " + sql + "]", e.getSQLState(), e.getErrorCode(), e);
            }
        });
    }

    private int execute(String sql, Object... params) {
        return withConnection(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                return statement.executeUpdate();
            } catch (SQLException e) {
                throw new SQLException(e.getMessage() + " [SQL: " + sql + "]", e.getSQLState(), e.getErrorCode(), e);
            }
        });
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            statement.setObject(i + 1, toDatabase(params[i]));
        }
    }

    /** Enum to name(), java.util.Date to Timestamp, entity to its ID. */
    private static Object toDatabase(Object value) {
        if (value instanceof Enum<?> e) {
            return e.name();
        }
        if (value instanceof Date date && !(value instanceof Timestamp) && !(value instanceof java.sql.Date)) {
            return new Timestamp(date.getTime());
        }
        if (value instanceof RawEntity<?> entity) {
            return handler(entity).id;
        }
        return value;
    }

    private interface SqlWork<R> {
        R run(Connection connection) throws SQLException;
    }

    /** Runs on the current transaction's connection, or on a fresh autocommit connection. */
    private <R> R withConnection(SqlWork<R> work) {
        try {
            Connection current = transaction.get();
            if (current != null) {
                return work.run(current);
            }
            try (Connection connection = dataSource.getConnection()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- entity model

    private EntityInfo info(Class<?> type) {
        return infos.computeIfAbsent(type, t -> new EntityInfo(t, tablePrefix));
    }

    private static final class Column {
        final String name;
        final Class<?> type;
        final boolean reference;
        boolean unique;

        Column(String name, Class<?> type) {
            this.name = name;
            this.type = type;
            this.reference = RawEntity.class.isAssignableFrom(type);
        }

        String sqlType() {
            Class<?> t = wrap(type);
            if (reference || t == Integer.class) {
                return "INTEGER";
            } else if (t == String.class) {
                // Strings get VARCHAR with no length in this stub, so nothing limits them to the
                // host's default of 255 characters, and an over-long value the host would reject
                // is stored here.
                return "VARCHAR";
            } else if (t.isEnum()) {
                return "VARCHAR(255)";
            } else if (t == Long.class) {
                return "BIGINT";
            } else if (t == Boolean.class) {
                return "BOOLEAN";
            } else if (Date.class.isAssignableFrom(t)) {
                return "TIMESTAMP";
            } else if (t == Double.class) {
                return "DOUBLE";
            }
            // Property types not listed above, such as byte arrays, URL or URI, which the host's
            // ActiveObjects can store, throw here when the schema or a column is built.
            throw new IllegalArgumentException("No column type for " + type + " (column " + name + ")");
        }
    }

    private static final class EntityInfo {
        final Class<?> type;
        final String table;
        /** Column name to column, ID first. */
        final Map<String, Column> columns = new LinkedHashMap<>();
        /** Accessor method name to column. */
        final Map<String, Column> byMethod = new HashMap<>();

        EntityInfo(Class<?> type, String prefix) {
            this.type = type;
            Table table = type.getAnnotation(Table.class);
            this.table = prefix + (table != null ? table.value() : upperUnderscore(type.getSimpleName()));
            columns.put("ID", new Column("ID", Integer.class));
            Method[] methods = type.getMethods();
            Arrays.sort(methods, (a, b) -> a.getName().compareTo(b.getName()));
            for (Method method : methods) {
                String property = propertyName(method);
                if (property == null || method.isDefault() || Modifier.isStatic(method.getModifiers())
                        || method.getDeclaringClass() == RawEntity.class || method.getDeclaringClass() == Entity.class
                        || method.isAnnotationPresent(OneToMany.class) || method.isAnnotationPresent(ManyToMany.class)) {
                    continue;
                }
                Class<?> propertyType = method.getParameterCount() == 0 ? method.getReturnType() : method.getParameterTypes()[0];
                String name = upperUnderscore(property) + (RawEntity.class.isAssignableFrom(propertyType) ? "_ID" : "");
                Column column = columns.computeIfAbsent(name, n -> new Column(n, propertyType));
                // Only @Unique is read from the accessors. @NotNull, @Default, @StringLength and
                // @Indexed, which the host's ActiveObjects applies, have no effect in this stub,
                // so a null the host would refuse is accepted here.
                column.unique |= method.isAnnotationPresent(Unique.class);
                byMethod.put(method.getName(), column);
            }
        }

        Column column(String name) {
            Column column = columns.get(name.toUpperCase(Locale.ROOT));
            if (column == null) {
                throw new IllegalArgumentException("No column " + name + " in " + table);
            }
            return column;
        }

        /** The column of a getter, or of the only getter returning the given entity type when the name is empty. */
        Column referenceColumn(String getter, Class<?> target) {
            if (!getter.isEmpty()) {
                Column column = byMethod.get(getter);
                if (column == null) {
                    throw new IllegalArgumentException("No accessor " + getter + " on " + type.getName());
                }
                return column;
            }
            List<Column> candidates = columns.values().stream().filter(c -> c.type == target).toList();
            if (candidates.size() != 1) {
                throw new IllegalArgumentException("Cannot tell which column of " + type.getName() + " points to " + target.getName());
            }
            return candidates.get(0);
        }

        private static String propertyName(Method method) {
            String name = method.getName();
            int count = method.getParameterCount();
            String rest = null;
            if (name.startsWith("get") && count == 0 && method.getReturnType() != void.class) {
                rest = name.substring(3);
            } else if (name.startsWith("is") && count == 0 && wrap(method.getReturnType()) == Boolean.class) {
                rest = name.substring(2);
            } else if (name.startsWith("set") && count == 1) {
                rest = name.substring(3);
            }
            return rest == null || rest.isEmpty() || !Character.isUpperCase(rest.charAt(0)) ? null : rest;
        }
    }

    /** "TeamMemberEntity" to "TEAM_MEMBER_ENTITY", "I18nKey" to "I18N_KEY". */
    static String upperUnderscore(String name) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                char previous = name.charAt(i - 1);
                boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
                if (Character.isLowerCase(previous) || Character.isDigit(previous) || (Character.isUpperCase(previous) && nextLower)) {
                    out.append('_');
                }
            }
            out.append(Character.toUpperCase(c));
        }
        return out.toString();
    }

    private static String quote(String identifier) {
        return '"' + identifier + '"';
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        return type == int.class ? Integer.class : type == long.class ? Long.class : type == boolean.class ? Boolean.class
                : type == double.class ? Double.class : type;
    }

    @SuppressWarnings("unchecked")
    private static <T> T[] newArray(Class<T> type, int length) {
        return (T[]) Array.newInstance(type, length);
    }

    // ---------------------------------------------------------------- proxies

    @SuppressWarnings("unchecked")
    private <T> T proxy(Class<T> type, Object id, Map<String, Object> values) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                new Handler(info(type), ((Number) id).intValue(), values));
    }

    private static Handler handler(Object entity) {
        if (entity != null && Proxy.isProxyClass(entity.getClass()) && Proxy.getInvocationHandler(entity) instanceof Handler handler) {
            return handler;
        }
        throw new IllegalArgumentException("Not an entity of the ActiveObjects stand-in: " + entity);
    }

    /** Holds the ID and the loaded column values (raw JDBC values) of one entity. */
    private final class Handler implements InvocationHandler {
        final EntityInfo info;
        final Integer id;
        final Map<String, Object> values;
        final Set<String> dirty = new LinkedHashSet<>();
        boolean readOnly;

        Handler(EntityInfo info, Integer id, Map<String, Object> values) {
            this.info = info;
            this.id = id;
            this.values = values;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            int count = method.getParameterCount();
            if (method.getDeclaringClass() == Object.class) {
                return switch (name) {
                    case "equals" -> args[0] != null && Proxy.isProxyClass(args[0].getClass())
                            && Proxy.getInvocationHandler(args[0]) instanceof Handler other
                            && other.info.type == info.type && other.id.equals(id);
                    case "hashCode" -> info.type.hashCode() * 31 + id;
                    default -> describe();
                };
            }
            if (readOnly && (name.equals("save") || count == 1 && info.byMethod.containsKey(name))) {
                throw new RuntimeException("Cannot call " + name + " on a read-only (streamed) " + info.type.getSimpleName());
            } else if (name.equals("getID") && count == 0) {
                return id;
            } else if (name.equals("save") && count == 0) {
                save();
                return null;
            } else if (name.equals("init") && count == 0) {
                return null;
            } else if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            } else if (method.isAnnotationPresent(OneToMany.class)) {
                return oneToMany(method.getReturnType().getComponentType(), method.getAnnotation(OneToMany.class));
            } else if (method.isAnnotationPresent(ManyToMany.class)) {
                return manyToMany(method.getReturnType().getComponentType(), method.getAnnotation(ManyToMany.class));
            }
            Column column = info.byMethod.get(name);
            if (column == null) {
                throw new UnsupportedOperationException(info.type.getSimpleName() + "." + name + " is not supported by the ActiveObjects stand-in");
            }
            if (count == 1) {
                set(column, args[0]);
                return null;
            }
            return fromDatabase(get(column), method.getReturnType());
        }

        private synchronized Object get(Column column) {
            if (!values.containsKey(column.name)) {
                load();
            }
            return values.get(column.name);
        }

        private synchronized void set(Column column, Object value) {
            values.put(column.name, toDatabase(value));
            dirty.add(column.name);
        }

        /** Loads the whole row, keeping values changed but not yet saved. */
        private void load() {
            List<String> names = new ArrayList<>(info.columns.keySet());
            String sql = "SELECT " + String.join(", ", names.stream().map(H2ActiveObjects::quote).toList())
                    + " FROM " + quote(info.table) + " WHERE \"ID\" = ?";
            List<Map<String, Object>> rows = queryRows(sql, names, new Object[] {id});
            for (String column : names) {
                if (!dirty.contains(column)) {
                    values.put(column, rows.isEmpty() ? null : rows.get(0).get(column));
                }
            }
        }

        private synchronized void save() {
            if (dirty.isEmpty()) {
                return;
            }
            List<Object> params = new ArrayList<>();
            List<String> assignments = new ArrayList<>();
            for (String column : dirty) {
                assignments.add(quote(column) + " = ?");
                params.add(values.get(column));
            }
            params.add(id);
            execute("UPDATE " + quote(info.table) + " SET " + String.join(", ", assignments) + " WHERE \"ID\" = ?", params.toArray());
            dirty.clear();
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private Object fromDatabase(Object value, Class<?> type) {
            Class<?> t = wrap(type);
            if (value == null) {
                return type == boolean.class ? Boolean.FALSE : type.isPrimitive() ? defaultNumber(t) : null;
            } else if (RawEntity.class.isAssignableFrom(t)) {
                return H2ActiveObjects.this.get((Class) t, ((Number) value).intValue());
            } else if (t == Integer.class) {
                return ((Number) value).intValue();
            } else if (t == Long.class) {
                return ((Number) value).longValue();
            } else if (t == Double.class) {
                return ((Number) value).doubleValue();
            } else if (t == Boolean.class) {
                return value instanceof Boolean ? value : ((Number) value).intValue() != 0;
            } else if (t == Date.class) {
                return new Date(((Date) value).getTime());
            } else if (t.isEnum()) {
                return Enum.valueOf((Class) t, value.toString());
            } else if (t == String.class) {
                return value.toString();
            }
            return value;
        }

        private Object defaultNumber(Class<?> wrapped) {
            return wrapped == Long.class ? (Object) 0L : wrapped == Double.class ? (Object) 0.0 : (Object) 0;
        }

        private Object oneToMany(Class<?> elementType, OneToMany relation) {
            Column reverse = info(elementType).referenceColumn(relation.reverse(), info.type);
            List<?> entities = select(elementType, Query.select().where(reverse.name + " = ?", id).order("ID"));
            return entities.toArray((Object[]) Array.newInstance(elementType, 0));
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private Object manyToMany(Class<?> elementType, ManyToMany relation) {
            EntityInfo join = info(relation.value());
            Column reverse = join.referenceColumn(relation.reverse(), info.type);
            Column through = join.referenceColumn(relation.through(), elementType);
            String sql = "SELECT " + quote(through.name) + " FROM " + quote(join.table)
                    + " WHERE " + quote(reverse.name) + " = ? ORDER BY \"ID\"";
            List<Object> result = new ArrayList<>();
            for (Map<String, Object> row : queryRows(sql, List.of(through.name), new Object[] {id})) {
                Object other = row.get(through.name) == null ? null
                        : H2ActiveObjects.this.get((Class) elementType, ((Number) row.get(through.name)).intValue());
                if (other != null) {
                    result.add(other);
                }
            }
            return result.toArray((Object[]) Array.newInstance(elementType, 0));
        }

        private synchronized String describe() {
            StringBuilder text = new StringBuilder(info.type.getSimpleName()).append("{ID=").append(id);
            values.forEach((column, value) -> {
                if (!column.equals("ID")) {
                    text.append(", ").append(column).append('=').append(value);
                }
            });
            return text.append('}').toString();
        }
    }
}
