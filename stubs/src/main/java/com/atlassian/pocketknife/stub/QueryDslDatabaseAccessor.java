// Stand-in for the host's pocketknife querydsl API (Jira is not available here): DatabaseAccessor over a DataSource, with H2 templates.
package com.atlassian.pocketknife.stub;

import com.atlassian.jira.standin.Jdbc;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.atlassian.pocketknife.internal.querydsl.schema.SchemaProvider;
import com.google.common.base.Optional;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.Configuration;
import com.querydsl.sql.H2Templates;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.SQLTemplates;
import com.querydsl.sql.SchemaAndTable;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;
import com.querydsl.sql.namemapping.NameMapping;

import java.sql.Connection;
import java.util.function.Function;

import javax.sql.DataSource;

/**
 * Each runInTransaction takes one connection from the DataSource with autocommit off, commits when
 * the callback returns, rolls back when it throws, then closes it. Logical table and column names
 * are mapped through the SchemaProvider; identifiers are always quoted.
 */
public class QueryDslDatabaseAccessor implements DatabaseAccessor {
    private final DataSource dataSource;
    private final SchemaProvider schemaProvider;
    private final SQLTemplates templates;

    public QueryDslDatabaseAccessor(DataSource dataSource, SchemaProvider schemaProvider) {
        this.dataSource = dataSource;
        this.schemaProvider = schemaProvider;
        // The H2 templates are fixed here whatever database the DataSource reaches. Pocketknife
        // chooses the querydsl templates for the dialect of the connected database.
        SQLTemplates.Builder builder = H2Templates.builder().quote();
        this.templates = (schemaProvider.getProductSchema().isPresent() ? builder.printSchema() : builder).build();
    }

    @Override
    public <T> T runInTransaction(Function<DatabaseConnection, T> callback) {
        return Jdbc.inTransaction(dataSource, connection -> callback.apply(new QueryDslConnection(connection, configuration(connection))));
    }

    private Configuration configuration(Connection connection) {
        Configuration configuration = new Configuration(templates);
        configuration.setDynamicNameMapping(new NameMapping() {
            @Override
            public Optional<SchemaAndTable> getOverride(SchemaAndTable key) {
                String schema = schemaProvider.getProductSchema().orElse(key.getSchema());
                String table = schemaProvider.getTableName(connection, key.getTable()).orElse(key.getTable());
                return Optional.of(new SchemaAndTable(schema, table));
            }

            @Override
            public Optional<String> getColumnOverride(SchemaAndTable key, String column) {
                return Optional.fromJavaUtil(schemaProvider.getColumnName(connection, key.getTable(), column));
            }
        });
        return configuration;
    }

    private static final class QueryDslConnection implements DatabaseConnection {
        private final Connection connection;
        private final Configuration configuration;

        QueryDslConnection(Connection connection, Configuration configuration) {
            this.connection = connection;
            this.configuration = configuration;
        }

        @Override
        public <T> SQLQuery<T> select(Expression<T> expression) {
            return new SQLQuery<Void>(connection, configuration).select(expression);
        }

        @Override
        public SQLQuery<Tuple> select(Expression<?>... expressions) {
            return new SQLQuery<Void>(connection, configuration).select(expressions);
        }

        @Override
        public SQLInsertClause insert(RelationalPath<?> entity) {
            return new SQLInsertClause(connection, configuration, entity);
        }

        @Override
        public SQLUpdateClause update(RelationalPath<?> entity) {
            return new SQLUpdateClause(connection, configuration, entity);
        }

        @Override
        public SQLDeleteClause delete(RelationalPath<?> entity) {
            return new SQLDeleteClause(connection, configuration, entity);
        }
    }
}
