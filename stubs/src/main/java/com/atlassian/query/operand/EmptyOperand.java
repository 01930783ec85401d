// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.query.operand;

public final class EmptyOperand implements Operand {
    public static final EmptyOperand EMPTY = new EmptyOperand();

    private EmptyOperand() {
    }

    public String getName() {
        return "EMPTY";
    }

    public String getDisplayString() {
        return "EMPTY";
    }
}
