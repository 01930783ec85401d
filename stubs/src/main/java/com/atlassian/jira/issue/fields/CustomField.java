// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.util.IssueChangeHolder;

public interface CustomField {
    String getId();

    Long getIdAsLong();

    String getName();

    String getFieldName();

    CustomFieldType getCustomFieldType();

    Object getValue(Issue issue);

    void updateValue(FieldLayoutItem fieldLayoutItem, Issue issue, ModifiedValue modifiedValue, IssueChangeHolder issueChangeHolder);
}
