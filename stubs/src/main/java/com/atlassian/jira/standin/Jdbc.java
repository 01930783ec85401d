// Stand-in for the host's database access (Jira is not available here): the statements and
// transactions that the stand-in's stores (entities, plugin settings, querydsl) run on the database.
package com.atlassian.jira.standin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.function.Function;

import javax.sql.DataSource;

public final class Jdbc {
    private Jdbc() {
    }

    /** Runs one statement with its '?' parameters on a connection of its own. */
    public static void update(DataSource dataSource, String sql, Object... params) {
        try (Connection c = dataSource.getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                s.setObject(i + 1, params[i]);
            }
            s.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Takes one connection with autocommit off, commits when the work returns, rolls back when it
     * throws, then closes it.
     */
    public static <T> T inTransaction(DataSource dataSource, Function<Connection, T> work) {
        try (Connection connection = dataSource.getConnection()) {
            boolean autoCommit = connection.getAutoCommit();
            connection.setAutoCommit(false);
            try {
                T result = work.apply(connection);
                connection.commit();
                return result;
            } catch (RuntimeException | Error e) {
                connection.rollback();
                throw e;
            } finally {
                connection.setAutoCommit(autoCommit);
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Transaction failed: " + e.getMessage(), e);
        }
    }
}
