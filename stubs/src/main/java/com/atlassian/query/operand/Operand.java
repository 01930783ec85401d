// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.query.operand;

public interface Operand {
    String getName();

    String getDisplayString();
}
