// Stand-in for the host (Jira is not available here): a custom field type as the host calls it.
// T is the value on an issue, S one value of it.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Map;

public interface CustomFieldType<T, S> {
    void init(CustomFieldTypeModuleDescriptor customFieldTypeModuleDescriptor);

    CustomFieldTypeModuleDescriptor getDescriptor();

    String getKey();

    T getValueFromIssue(CustomField field, Issue issue);

    void createValue(CustomField field, Issue issue, T value);

    void updateValue(CustomField field, Issue issue, T value);

    void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config);

    T getValueFromCustomFieldParams(CustomFieldParams parameters);

    Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem);
}
