// Stand-in for the host's issues (Jira is not available here): issues in memory, with their custom
// field values; a value is stored as the field's type hands it over, and read through the field
// (its type). A sub-task is linked from its parent by the host's sub-task link (IssueLink rows of
// the entity store).
package com.atlassian.jira.issue;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

import org.ofbiz.core.entity.GenericValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

public class IssueManager {
    private static final String SUB_TASK_LINK = "jira_subtask_link";

    private final Map<Long, MutableIssue> issues = new ConcurrentSkipListMap<>();
    private final OfBizDelegator delegator;

    public IssueManager(OfBizDelegator delegator) {
        this.delegator = delegator;
    }

    public MutableIssue createIssue(long id, String key, String summary, Project project, Issue parent) {
        MutableIssue issue = new StandInIssue(id, key, summary, project, parent);
        issues.put(id, issue);
        if (parent != null) {
            Map<String, Object> link = new HashMap<>(Map.of("source", parent.getId(), "destination", id, "linktype", subTaskLinkTypeId()));
            if (delegator.findByAnd("IssueLink", link).isEmpty()) {
                delegator.createValue("IssueLink", link);
            }
        }
        return issue;
    }

    private synchronized Long subTaskLinkTypeId() {
        List<GenericValue> types = delegator.findByAnd("IssueLinkType", Map.of("linkname", SUB_TASK_LINK));
        return types.isEmpty() ? delegator.createValue("IssueLinkType", new HashMap<>(Map.of("linkname", SUB_TASK_LINK))).getLong("id") : types.get(0).getLong("id");
    }

    public MutableIssue getIssueObject(Long id) {
        return id == null ? null : issues.get(id);
    }

    public MutableIssue getIssueObject(String key) {
        return issues.values().stream().filter(i -> i.getKey().equals(key)).findFirst().orElse(null);
    }

    public Collection<MutableIssue> getIssueObjects() {
        return new ArrayList<>(issues.values());
    }

    public List<MutableIssue> getIssueObjects(Collection<Long> ids) {
        return ids.stream().map(issues::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * Hands the issue back unchanged and stores, dispatches and mails nothing, so the user,
     * eventDispatchOption and sendMail arguments have no effect here; Jira's
     * IssueManager.updateIssue persists the issue's changes, fires the update event the dispatch
     * option asks for and can send mail.
     */
    public Issue updateIssue(ApplicationUser user, MutableIssue issue, EventDispatchOption eventDispatchOption, boolean sendMail) {
        return issue;
    }

    private final class StandInIssue implements MutableIssue {
        private final Long id;
        private final String key;
        private final String summary;
        private final Project project;
        private final Issue parent;

        private StandInIssue(Long id, String key, String summary, Project project, Issue parent) {
            this.id = id;
            this.key = key;
            this.summary = summary;
            this.project = project;
            this.parent = parent;
        }

        public Long getId() {
            return id;
        }

        public String getKey() {
            return key;
        }

        public String getSummary() {
            return summary;
        }

        public Project getProjectObject() {
            return project;
        }

        public Issue getParentObject() {
            return parent;
        }

        public Object getCustomFieldValue(CustomField customField) {
            return customField.getValue(this);
        }

        public Long getProjectId() {
            return project.getId();
        }

        public boolean isCreated() {
            return issues.containsKey(id);
        }

        public boolean isSubTask() {
            return parent != null;
        }

        public Collection<Issue> getSubTaskObjects() {
            return issues.values().stream().filter(issue -> issue.getParentObject() == this).collect(Collectors.toList());
        }

        public String toString() {
            return key;
        }
    }
}
