// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.query.clause;

import java.util.List;

public interface Clause {
    String getName();

    List<Clause> getClauses();

    <R> R accept(ClauseVisitor<R> visitor);
}
