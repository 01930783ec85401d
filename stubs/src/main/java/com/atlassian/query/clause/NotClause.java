// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.query.clause;

import java.util.List;

public class NotClause implements Clause {
    private final Clause subClause;

    public NotClause(Clause subClause) {
        this.subClause = subClause;
    }

    public String getName() {
        return "NOT";
    }

    public List<Clause> getClauses() {
        return List.of(subClause);
    }

    public <R> R accept(ClauseVisitor<R> visitor) {
        return visitor.visit(this);
    }

    public String toString() {
        return "NOT (" + subClause + ")";
    }
}
