// Stand-in for the host's query (Jira is not available here): a where clause, written back as JQL.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;

public class QueryImpl implements Query {
    private final Clause whereClause;

    public QueryImpl(Clause whereClause) {
        this.whereClause = whereClause;
    }

    public Clause getWhereClause() {
        return whereClause;
    }

    public String getQueryString() {
        return whereClause == null ? "" : whereClause.toString();
    }

    public String toString() {
        return getQueryString();
    }
}
