// Stand-in for the host's pocketknife querydsl API (Jira is not available here): runs querydsl work in a database transaction.
package com.atlassian.pocketknife.api.querydsl;

import java.util.function.Function;

public interface DatabaseAccessor {
    /** Commits when the callback returns, rolls back when it throws. */
    <T> T runInTransaction(Function<DatabaseConnection, T> callback);
}
