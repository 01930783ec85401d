/*
 * A text custom field type whose stored value is read as a team role id made of digits.
 * getValueFromCustomFieldParams takes the first submitted value through
 * TeamRoleCustomFieldValueProvider and then through getSingularObjectFromString. For a given
 * issue, getVelocityParameters adds an access flag, the selected role's id and name when the
 * stored value is all digits, and the list of roles from TeamRoleService. The template uses that
 * list to offer choices.
 */
package com.pridedor.team.customfield.role;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.impl.GenericTextCFType;
import com.atlassian.jira.issue.customfields.manager.GenericConfigManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.TextFieldCharacterLengthValidator;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.google.common.collect.Lists;
import com.pridedor.core.permission.api.TempoAccessService;
import com.pridedor.team.api.role.TeamRole;
import com.pridedor.team.api.role.TeamRoleService;

import java.util.Collection;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.math.NumberUtils;

public class TeamRoleCustomField extends GenericTextCFType {
    private final TeamRoleService teamRoleService;
    /**
     * Consulted only for the access flag placed in the template parameters.
     */
    private final TempoAccessService tempoAccessService;

    protected TeamRoleCustomField(CustomFieldValuePersister customFieldValuePersister,
                                  GenericConfigManager genericConfigManager,
                                  JiraAuthenticationContext jiraAuthenticationContext,
                                  TeamRoleService teamRoleService,
                                  TextFieldCharacterLengthValidator textFieldCharacterLengthValidator,
                                  TempoAccessService tempoAccessService) {
        super(customFieldValuePersister, genericConfigManager, textFieldCharacterLengthValidator, jiraAuthenticationContext);
        this.teamRoleService = teamRoleService;
        this.tempoAccessService = tempoAccessService;
    }

    @Override
    public String getValueFromCustomFieldParams(CustomFieldParams relevantParams) {
        // A fresh provider is created on each call; it has no fields, so nothing carries over
        // between calls.
        TeamRoleCustomFieldValueProvider teamRoleCustomFieldValueProvider = new TeamRoleCustomFieldValueProvider();
        String valueFromParams = teamRoleCustomFieldValueProvider.getValueFromCustomFieldParams(relevantParams);
        return this.getSingularObjectFromString(valueFromParams);
    }

    @Nonnull
    @Override
    public Map<String, Object> getVelocityParameters(final Issue issue, final CustomField field, final FieldLayoutItem fieldLayoutItem) {
        final Map<String, Object> params = super.getVelocityParameters(issue, field, fieldLayoutItem);
        // Without an issue, the template gets only the base parameters: no access flag, no
        // selection and no role list.
        if (null == issue) {
            return params;
        }
        params.put("hasTempoAccess", tempoAccessService.hasAnyTempoProductAccess());
        String currentStringValue = getValueFromIssue(field, issue);
        // isDigits is false for null, "", "-3" or "12a", and then no role is marked as selected. A
        // digit string beyond int range makes parseInt throw.
        if (NumberUtils.isDigits(currentStringValue)) {
            int currentValue = Integer.parseInt(currentStringValue);
            params.put("selectedRoleId", currentValue);
            params.put("selectedRoleName", getRoleName(currentValue));
        }
        params.put("roles", getRoles());
        return params;
    }

    private Collection<TeamRole> getRoles() {
        ServiceOutcome<Collection<TeamRole>> outcome = teamRoleService.getTeamRoles();
        // When the service fails, the template receives an empty list instead of a missing key.
        return outcome.isValid() ? outcome.get() : Lists.newArrayList();
    }

    private String getRoleName(int roleId) {
        ServiceOutcome<TeamRole> outcome = teamRoleService.getTeamRole(roleId);
        // When the lookup fails, the name slot holds error text rather than a role name.
        return outcome.isValid() ? outcome.get().getName() : getErrorMessage(outcome, roleId);
    }

    private String getErrorMessage(ServiceOutcome outcome, int roleId) {
        // Uses the first error the collection yields. For example, an error "Not found" for id 5
        // gives "Not found (5)", and an outcome with no errors gives the fixed text.
        Collection<String> errors = outcome.getErrorCollection().getErrors().values();
        if (errors.isEmpty()) {
            return "Error: Role Not Found";
        }
        return errors.iterator().next() + " (" + roleId + ")";
    }
}
