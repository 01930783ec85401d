/*
 * Maps logical table names to physical ones by adding a fixed prefix. Schema lookup is left to the
 * product's provider, and column names are not mapped. For example, the logical name PGP_GROUP
 * becomes AO_AEFED0_PGP_GROUP.
 */
package com.pridedor.pgp.querydsl;

import com.atlassian.pocketknife.internal.querydsl.schema.ProductSchemaProvider;
import com.atlassian.pocketknife.internal.querydsl.schema.SchemaProvider;

import java.sql.Connection;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamsSchemaProvider implements SchemaProvider {
    private static final String PREFIX = "AO_AEFED0_";
    private final ProductSchemaProvider productSchemaProvider;

    @Autowired
    public TeamsSchemaProvider(ProductSchemaProvider productSchemaProvider) {
        this.productSchemaProvider = productSchemaProvider;
    }

    public Optional<String> getProductSchema() {
        return productSchemaProvider.getProductSchema();
    }

    /**
     * The connection is not used, and a prefixed name is returned for every logical name given.
     */
    public Optional<String> getTableName(Connection connection, String logicalTableName) {
        return Optional.of(PREFIX + logicalTableName);
    }

    /**
     * Returns empty for every column, so this provider renames none of them.
     */
    public Optional<String> getColumnName(Connection connection, String logicalTableName, String logicalColumnName) {
        return Optional.empty();
    }
}
