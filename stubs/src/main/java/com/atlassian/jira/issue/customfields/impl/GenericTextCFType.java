// Stand-in for the host's text custom field type (Jira is not available here): one text value per
// issue, kept by the value persister; input longer than the host's limit is refused.
package com.atlassian.jira.issue.customfields.impl;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.TextFieldCharacterLengthValidator;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.ErrorCollection;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements the interface directly, whereas Jira's GenericTextCFType extends
 * AbstractSingleFieldType, which supplies the single-value storage and conversion.
 */
public class GenericTextCFType implements CustomFieldType<String, String> {
    protected final CustomFieldValuePersister customFieldValuePersister;
    protected final GenericConfigManager genericConfigManager;
    private final TextFieldCharacterLengthValidator textFieldCharacterLengthValidator;
    protected final JiraAuthenticationContext jiraAuthenticationContext;
    private CustomFieldTypeModuleDescriptor descriptor;

    public GenericTextCFType(CustomFieldValuePersister customFieldValuePersister, GenericConfigManager genericConfigManager,
                             TextFieldCharacterLengthValidator textFieldCharacterLengthValidator, JiraAuthenticationContext jiraAuthenticationContext) {
        this.customFieldValuePersister = customFieldValuePersister;
        this.genericConfigManager = genericConfigManager;
        this.textFieldCharacterLengthValidator = textFieldCharacterLengthValidator;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    public void init(CustomFieldTypeModuleDescriptor customFieldTypeModuleDescriptor) {
        this.descriptor = customFieldTypeModuleDescriptor;
    }

    public CustomFieldTypeModuleDescriptor getDescriptor() {
        return descriptor;
    }

    public String getKey() {
        return descriptor.getCompleteKey();
    }

    public String getValueFromIssue(CustomField field, Issue issue) {
        // Reads and writes the string unchanged, whereas Jira passes the type's database type
        // (limited text for this type) to the persister and converts values to and from their
        // stored form.
        List<Object> values = customFieldValuePersister.getValues(field, issue.getId());
        return values.isEmpty() ? null : (String) values.get(0);
    }

    public void createValue(CustomField field, Issue issue, String value) {
        customFieldValuePersister.createValues(field, issue.getId(), value == null ? null : Collections.singletonList(value));
    }

    public void updateValue(CustomField field, Issue issue, String value) {
        customFieldValuePersister.updateValues(field, issue.getId(), value == null ? null : Collections.singletonList(value));
    }

    public void validateFromParams(CustomFieldParams relevantParams, ErrorCollection errorCollectionToAddTo, FieldConfig config) {
        Object value = relevantParams.getFirstValueForNullKey();
        if (value instanceof String && textFieldCharacterLengthValidator.isTextTooLong((String) value)) {
            errorCollectionToAddTo.addError(config.getCustomField().getId(), "The entered text is too long. It exceeds the allowed limit of "
                    + TextFieldCharacterLengthValidator.MAXIMUM_NUMBER_OF_CHARACTERS + " characters.");
        }
    }

    public String getValueFromCustomFieldParams(CustomFieldParams parameters) {
        Object value = parameters == null ? null : parameters.getFirstValueForNullKey();
        return value == null ? null : getSingularObjectFromString(value.toString());
    }

    public String getSingularObjectFromString(String string) {
        return string;
    }

    public Map<String, Object> getVelocityParameters(Issue issue, CustomField field, FieldLayoutItem fieldLayoutItem) {
        return new HashMap<>();
    }
}
