// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.exception;

public class DataAccessException extends RuntimeException {
    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
