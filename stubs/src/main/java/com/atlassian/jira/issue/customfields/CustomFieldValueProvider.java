// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.transport.FieldValuesHolder;

public interface CustomFieldValueProvider {
    Object getStringValue(CustomField customField, FieldValuesHolder fieldValuesHolder);

    Object getValue(CustomField customField, FieldValuesHolder fieldValuesHolder);
}
