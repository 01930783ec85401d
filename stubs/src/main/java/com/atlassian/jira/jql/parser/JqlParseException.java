// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.jql.parser;

public class JqlParseException extends Exception {
    public JqlParseException(String message) {
        super(message);
    }
}
