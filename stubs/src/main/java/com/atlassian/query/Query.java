// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.query;

public interface Query {
    String getQueryString();
}
