// Stand-in for the host (Jira is not available here): a search request with one more condition
// ANDed on (or several, each negated).
package com.atlassian.jira.issue.search.util;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;

public final class SearchRequestAddendumBuilder {
    private SearchRequestAddendumBuilder() {
    }

    public static <T> SearchRequest appendAndClause(T value, SearchRequest searchRequest, AddendumCallback<T> callback) {
        JqlClauseBuilder builder = JqlQueryBuilder.newClauseBuilder(searchRequest == null ? null : searchRequest.getQuery()).defaultAnd();
        append(value, builder, callback);
        return new SearchRequest(builder.buildQuery());
    }

    public static <T> SearchRequest appendAndNotClauses(Iterable<? extends T> values, SearchRequest searchRequest, AddendumCallback<T> callback) {
        JqlClauseBuilder builder = JqlQueryBuilder.newClauseBuilder(searchRequest == null ? null : searchRequest.getQuery()).defaultAnd();
        for (T value : values) {
            append(value, builder.not(), callback);
        }
        return new SearchRequest(builder.buildQuery());
    }

    private static <T> void append(T value, JqlClauseBuilder builder, AddendumCallback<T> callback) {
        if (value != null) {
            callback.appendNonNullItem(value, builder);
        } else {
            callback.appendNullItem(builder);
        }
    }

    public interface AddendumCallback<T> {
        void appendNonNullItem(T value, JqlClauseBuilder clauseBuilder);

        void appendNullItem(JqlClauseBuilder clauseBuilder);
    }
}
