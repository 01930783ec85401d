// Stand-in for the host (Jira is not available here): collects the terminal clauses of the given
// names; it is not valid when such a clause sits under OR or NOT.
package com.atlassian.jira.issue.search.searchers.transformer;

import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.ClauseVisitor;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SimpleNavigatorCollectorVisitor implements ClauseVisitor<Void> {
    private final Set<String> clauseNames;
    private final List<TerminalClause> clauses = new ArrayList<>();
    private boolean valid = true;
    private int nested;

    public SimpleNavigatorCollectorVisitor(Set<String> clauseNames) {
        this.clauseNames = clauseNames;
    }

    public List<TerminalClause> getClauses() {
        return clauses;
    }

    public boolean isValid() {
        return valid;
    }

    public Void visit(AndClause andClause) {
        andClause.getClauses().forEach(clause -> clause.accept(this));
        return null;
    }

    public Void visit(NotClause notClause) {
        return visitNested(notClause);
    }

    public Void visit(OrClause orClause) {
        return visitNested(orClause);
    }

    public Void visit(TerminalClause clause) {
        if (clauseNames.stream().anyMatch(name -> name.equalsIgnoreCase(clause.getName()))) {
            clauses.add(clause);
            valid &= nested == 0;
        }
        return null;
    }

    private Void visitNested(Clause clause) {
        nested++;
        clause.getClauses().forEach(child -> child.accept(this));
        nested--;
        return null;
    }
}
