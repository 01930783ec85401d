// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.query.clause;

import java.util.List;

public class OrClause extends MultiClause {
    public OrClause(List<Clause> clauses) {
        super(clauses);
    }

    public OrClause(Clause... clauses) {
        super(List.of(clauses));
    }

    public String getName() {
        return "OR";
    }

    public <R> R accept(ClauseVisitor<R> visitor) {
        return visitor.visit(this);
    }
}
