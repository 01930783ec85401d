// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.issue.search;

import com.atlassian.query.Query;

public class SearchRequest {
    private final Query query;

    public SearchRequest(Query query) {
        this.query = query;
    }

    public Query getQuery() {
        return query;
    }
}
