// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.issue;

public interface MutableIssue extends Issue {
}
