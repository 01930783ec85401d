// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.query.clause;

public interface ClauseVisitor<R> {
    R visit(AndClause andClause);

    R visit(NotClause notClause);

    R visit(OrClause orClause);

    R visit(TerminalClause clause);
}
