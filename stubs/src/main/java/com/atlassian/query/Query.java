// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

public interface Query {
    Clause getWhereClause();

    String getQueryString();
}
