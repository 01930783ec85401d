// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.query.clause;

import java.util.List;

public class AndClause extends MultiClause {
    public AndClause(List<Clause> clauses) {
        super(clauses);
    }

    public AndClause(Clause... clauses) {
        super(List.of(clauses));
    }

    public String getName() {
        return "AND";
    }

    public <R> R accept(ClauseVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
