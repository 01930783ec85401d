// Stand-in for the host's issue index (Jira is not available here): for each issue, the custom
// fields' values as they were when the issue was last (re)indexed; searches read them from here.
package com.atlassian.jira.issue.index;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class IssueIndexManager {
    private final AtomicLong reindexedIssues = new AtomicLong();
    private final CustomFieldManager customFieldManager;
    private final Map<Long, Map<String, String>> documents = new ConcurrentHashMap<>();

    public IssueIndexManager(CustomFieldManager customFieldManager) {
        this.customFieldManager = customFieldManager;
    }

    public long reIndexIssueObjects(Collection<? extends Issue> issues, boolean issueChangeHistory, boolean issueComments) throws IndexException {
        for (Issue issue : issues) {
            Map<String, String> document = new ConcurrentHashMap<>();
            for (CustomField field : customFieldManager.getCustomFieldObjects()) {
                Object value = field.getValue(issue);
                if (value != null) {
                    document.put(field.getId(), value.toString());
                }
            }
            documents.put(issue.getId(), document);
        }
        return reindexedIssues.addAndGet(issues.size());
    }

    /**
     * The value the index holds for the field on the issue; null when it holds none.
     */
    public String getIndexedValue(Issue issue, String fieldId) {
        return documents.getOrDefault(issue.getId(), Map.of()).get(fieldId);
    }
}
