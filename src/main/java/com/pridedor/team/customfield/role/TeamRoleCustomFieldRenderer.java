/*
 * Renders the team role searcher's edit and view HTML in issue search. It hands the base custom
 * field renderer an extra velocity map that carries the field type key and the list of team roles.
 * Both views build that map anew on each call, so the roles shown reflect the service at render
 * time.
 */
package com.pridedor.team.customfield.role;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.searchers.renderer.CustomFieldRenderer;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.FieldVisibilityManager;
import com.google.common.collect.Maps;
import com.pridedor.team.api.role.TeamRole;
import com.pridedor.team.api.role.TeamRoleService;

import java.util.Collection;
import java.util.Map;

import webwork.action.Action;

public class TeamRoleCustomFieldRenderer extends CustomFieldRenderer implements SearchRenderer {
    private final TeamRoleService teamRoleService;

    public TeamRoleCustomFieldRenderer(ClauseNames clauseNames, CustomField field, CustomFieldSearcherModuleDescriptor customFieldSearcherModuleDescriptor, CustomFieldValueProvider customFieldValueProvider, FieldVisibilityManager fieldVisibilityManager, TeamRoleService teamRoleService) {
        super(clauseNames, customFieldSearcherModuleDescriptor, field, customFieldValueProvider, fieldVisibilityManager);
        this.teamRoleService = teamRoleService;
    }

    public String getEditHtml(ApplicationUser user, SearchContext searchContext, FieldValuesHolder fieldValuesHolder, Map<?, ?> displayParameters, Action action) {
        // The user argument is not used. The extra map is passed to the base overload along with
        // the form values.
        return this.getEditHtml(searchContext, fieldValuesHolder, displayParameters, action, createTeamRolesVelocityParams());
    }

    public String getViewHtml(ApplicationUser user, SearchContext searchContext, FieldValuesHolder fieldValuesHolder, Map<?, ?> displayParameters, Action action) {
        return this.getViewHtml(searchContext, fieldValuesHolder, displayParameters, action, createTeamRolesVelocityParams());
    }

    private Map<String, Object> createTeamRolesVelocityParams() {
        final Map<String, Object> velocityParams = Maps.newHashMap();
        // This is the key of the custom field type, not the field's own id.
        velocityParams.put("fieldkey", this.getField().getCustomFieldType().getKey());
        ServiceOutcome<Collection<TeamRole>> rolesOutcome = teamRoleService.getTeamRoles();
        // On failure "teamRoles" is left out entirely, so the template sees a missing key rather
        // than an empty list.
        if (rolesOutcome.isValid()) {
            velocityParams.put("teamRoles", rolesOutcome.get());
        }
        return velocityParams;
    }
}
