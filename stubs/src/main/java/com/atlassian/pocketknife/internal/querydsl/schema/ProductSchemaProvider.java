// Stand-in for the host's pocketknife querydsl API (Jira is not available here): the host product's schema; here always the connection's default schema.
package com.atlassian.pocketknife.internal.querydsl.schema;

import java.util.Optional;

public class ProductSchemaProvider {
    /** Empty: tables live in the connection's default schema. */
    public Optional<String> getProductSchema() {
        return Optional.empty();
    }
}
