// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.util.IssueChangeHolder;

import java.util.Map;

public interface CustomField {
    String getId();

    Long getIdAsLong();

    String getName();

    String getFieldName();

    CustomFieldType getCustomFieldType();

    Object getValue(Issue issue);

    void updateValue(FieldLayoutItem fieldLayoutItem, Issue issue, ModifiedValue modifiedValue, IssueChangeHolder issueChangeHolder);

    String getDescription();

    boolean isGlobal();

    CustomFieldSearcher getCustomFieldSearcher();

    CustomFieldParams getCustomFieldValues(Map<String, Object> customFieldValuesHolder);

    ClauseNames getClauseNames();

    FieldConfig getRelevantConfig(Issue issue);

    JsonType getJsonSchema();
}
