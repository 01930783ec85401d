// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.jql.util;

public final class JqlCustomFieldId {
    private JqlCustomFieldId() {
    }

    public static String toString(long id) {
        return "cf[" + id + "]";
    }
}
