// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.query.operator;

public enum Operator {
    EQUALS("="), NOT_EQUALS("!="), IN("in"), NOT_IN("not in"), IS("is"), IS_NOT("is not");

    private final String displayString;

    Operator(String displayString) {
        this.displayString = displayString;
    }

    public String getDisplayString() {
        return displayString;
    }
}
