// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira;

public final class JiraDataTypes {
    public static final JiraDataType PROJECT = () -> "project";
    public static final JiraDataType TEXT = () -> "text";

    private JiraDataTypes() {
    }
}
