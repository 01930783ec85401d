// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

public final class JqlQueryBuilder {
    private JqlQueryBuilder() {
    }

    public static JqlClauseBuilder newClauseBuilder(Query query) {
        return new JqlClauseBuilder(query);
    }
}
