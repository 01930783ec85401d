// Stand-in for the host's issue index (Jira is not available here): searches read the issues'
// stored values directly, so reindexing only counts the issues it was asked for.
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;

public class IssueIndexManager {
    private final AtomicLong reindexedIssues = new AtomicLong();

    public long reIndexIssueObjects(Collection<? extends Issue> issues, boolean issueChangeHistory, boolean issueComments) throws IndexException {
        return reindexedIssues.addAndGet(issues.size());
    }
}
