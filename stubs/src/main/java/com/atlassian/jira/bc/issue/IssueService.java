// Stand-in for the host's issue editing (Jira is not available here): custom field input goes
// through each field's type (validation, value from the input, create or update), as the host
// does; a required field of the layout must get a value; the issue is then reindexed.
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.index.IndexException;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks edit permission first, then turns each input entry into a value through its field's type,
 * recording unknown fields, validation errors and empty required fields in one collection. Values
 * are written only after every entry has been checked. The issue is then reindexed, and an index
 * failure comes back as a server error although the values are already written.
 */
public class IssueService {
    private final CustomFieldManager customFieldManager;
    private final FieldLayoutManager fieldLayoutManager;
    private final IssueIndexManager issueIndexManager;
    private final PermissionManager permissionManager;

    public IssueService(CustomFieldManager customFieldManager, FieldLayoutManager fieldLayoutManager, IssueIndexManager issueIndexManager,
                        PermissionManager permissionManager) {
        this.customFieldManager = customFieldManager;
        this.fieldLayoutManager = fieldLayoutManager;
        this.issueIndexManager = issueIndexManager;
        this.permissionManager = permissionManager;
    }

    /**
     * Sets the custom fields (by id, e.g. customfield_10000) to the input values; nothing is
     * changed when any input is refused.
     */
    @SuppressWarnings("unchecked")
    public ErrorCollection update(ApplicationUser user, MutableIssue issue, Map<String, List<String>> input) {
        ErrorCollection errors = new SimpleErrorCollection();
        if (!permissionManager.hasPermission(ProjectPermissions.EDIT_ISSUES, issue.getProjectObject(), user)) {
            errors.addErrorMessage("You do not have permission to edit issues in this project.", ErrorCollection.Reason.FORBIDDEN);
            return errors;
        }
        FieldLayout layout = fieldLayoutManager.getFieldLayout(issue);
        Map<CustomField, Object> values = new LinkedHashMap<>();
        input.forEach((fieldId, fieldInput) -> {
            CustomField field = customFieldManager.getCustomFieldObject(fieldId);
            if (field == null) {
                errors.addError(fieldId, "Field '" + fieldId + "' cannot be set. It is not on the appropriate screen, or unknown.", ErrorCollection.Reason.VALIDATION_FAILED);
                return;
            }
            CustomFieldParamsImpl params = new CustomFieldParamsImpl(field, fieldInput);
            CustomFieldType<Object, ?> type = field.getCustomFieldType();
            type.validateFromParams(params, errors, field.getRelevantConfig(issue));
            Object value = type.getValueFromCustomFieldParams(params);
            if (value == null && layout.getFieldLayoutItem(field.getId()).isRequired()) {
                errors.addError(fieldId, field.getName() + " is required.", ErrorCollection.Reason.VALIDATION_FAILED);
            }
            values.put(field, value);
        });
        if (errors.hasAnyErrors()) {
            return errors;
        }
        values.forEach((field, value) -> field.updateValue(layout.getFieldLayoutItem(field.getId()), issue,
                new ModifiedValue(issue.getCustomFieldValue(field), value), new DefaultIssueChangeHolder()));
        try {
            issueIndexManager.reIndexIssueObjects(List.of(issue), false, false);
        } catch (IndexException e) {
            errors.addErrorMessage(e.getMessage(), ErrorCollection.Reason.SERVER_ERROR);
        }
        return errors;
    }
}
