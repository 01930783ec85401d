// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.Issue;

import java.util.List;

public class SearchResults {
    private final List<Issue> issues;

    public SearchResults(List<Issue> issues) {
        this.issues = issues;
    }

    public List<Issue> getIssues() {
        return issues;
    }

    public int getTotal() {
        return issues.size();
    }
}
