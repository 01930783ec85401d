// Stand-in for the host's query clauses (Jira is not available here): AND and OR of sub-clauses,
// written back as JQL.
package com.atlassian.query.clause;

import java.util.List;
import java.util.stream.Collectors;

public abstract class MultiClause implements Clause {
    private final List<Clause> clauses;

    protected MultiClause(List<Clause> clauses) {
        this.clauses = List.copyOf(clauses);
    }

    public List<Clause> getClauses() {
        return clauses;
    }

    public String toString() {
        return clauses.stream().map(c -> c instanceof MultiClause ? "(" + c + ")" : c.toString())
                .collect(Collectors.joining(" " + getName() + " "));
    }
}
