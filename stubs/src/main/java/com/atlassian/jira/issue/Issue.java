// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.project.Project;

import java.util.Collection;

public interface Issue {
    Long getId();

    String getKey();

    String getSummary();

    Project getProjectObject();

    Issue getParentObject();

    Object getCustomFieldValue(CustomField customField);

    Long getProjectId();

    boolean isCreated();

    boolean isSubTask();

    Collection<Issue> getSubTaskObjects();
}
