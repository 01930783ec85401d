// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.issue.search;

public interface SearchRequestAppender<T> {
    SearchRequest appendInclusiveSingleValueClause(T value, SearchRequest searchRequest);

    SearchRequest appendExclusiveMultiValueClause(Iterable<? extends T> values, SearchRequest searchRequest);

    interface Factory<T> {
        SearchRequestAppender<T> getSearchRequestAppender();
    }
}
