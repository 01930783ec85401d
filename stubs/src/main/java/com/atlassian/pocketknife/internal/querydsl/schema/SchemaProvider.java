// Stand-in for the host's pocketknife querydsl API (Jira is not available here): maps logical table and column names to physical ones.
package com.atlassian.pocketknife.internal.querydsl.schema;

import java.sql.Connection;
import java.util.Optional;

public interface SchemaProvider {
    Optional<String> getProductSchema();

    Optional<String> getTableName(Connection connection, String logicalTableName);

    Optional<String> getColumnName(Connection connection, String logicalTableName, String logicalColumnName);
}
