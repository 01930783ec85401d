/*
 * Jira web action behind the team configuration admin page. The constructor adds the page's web
 * resource. doDefault turns away anyone who lacks product access or the global administer
 * permission. The public getters supply the page with web-item identifiers, the field layouts for
 * the team custom field, the team role field id and the team field's display name, querying their
 * services again on each call.
 */
package com.pridedor.team.admin;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.EditableFieldLayout;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.pridedor.core.fields.api.TempoFieldLayoutManager;
import com.pridedor.core.permission.api.TempoAccessService;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.team.api.TeamCustomFieldService;
import com.pridedor.team.api.role.TeamRoleCustomFieldService;

import java.util.Map;
import java.util.Optional;

public class TeamConfigurationFunction extends JiraWebActionSupport {
    private final TeamCustomFieldService teamCustomFieldService;
    private final TeamRoleCustomFieldService teamRoleCustomFieldService;
    private final TempoFieldLayoutManager tempoFieldLayoutManager;
    private final TempoAccessService tempoAccessService;
    private final TempoPermissionManager tempoPermissionManager;
    private final UserAuthenticationContext authContext;

    /**
     * Package-private constructor. pageBuilderService is used only here, to require the web
     * resource, and is not stored.
     */
    TeamConfigurationFunction(PageBuilderService pageBuilderService,
                              TeamCustomFieldService teamCustomFieldService,
                              TeamRoleCustomFieldService teamRoleCustomFieldService,
                              TempoFieldLayoutManager tempoFieldLayoutManager,
                              TempoAccessService tempoAccessService,
                              TempoPermissionManager tempoPermissionManager,
                              UserAuthenticationContext authenticationContext) {
        this.teamCustomFieldService = teamCustomFieldService;
        this.teamRoleCustomFieldService = teamRoleCustomFieldService;
        this.tempoFieldLayoutManager = tempoFieldLayoutManager;
        this.tempoAccessService = tempoAccessService;
        this.tempoPermissionManager = tempoPermissionManager;
        this.authContext = authenticationContext;

        // Requiring the resource at construction means the page's admin resources are included
        // when it renders.
        pageBuilderService.assembler().resources().requireWebResource("com.pridedor.tempo-teams:team-admin");
    }

    @Override
    public String doDefault() throws Exception {
        // Returning "permissionviolation" here skips the parent's default handling entirely.
        if (!isAllowedAccess()) {
            return "permissionviolation";
        }

        return super.doDefault();
    }

    private boolean isAllowedAccess() {
        // Both checks must pass, and the product-access check runs first and short-circuits. With
        // no authenticated user, orNull hands null to the permission check, and that call's result
        // decides access.
        return tempoAccessService.hasAnyTempoProductAccess() &&
                tempoPermissionManager.hasUserGlobalPermission(GlobalPermissionKey.ADMINISTER.getKey(), authContext.findAuthenticatedUser().orNull());
    }

    public String getWebItemSection() {
        return "tempo_teams_admin";
    }

    public String getWebItem() {
        return "tempo_teams_config";
    }

    public String getWebItemName() {
        return "tempo-teams.admin.configuration.header";
    }

    public Map<EditableFieldLayout, Boolean> getFieldLayouts() {
        return tempoFieldLayoutManager.getEditableFieldLayoutsMap(getTeamCustomField());
    }

    /**
     * Returns -1 when the team role custom field is absent, so the page can tell absence from a
     * real id. For example, a field with id 10100 yields 10100.
     */
    public Long getTeamRoleCfId() {
        Optional<CustomField> cf = teamRoleCustomFieldService.getTeamRoleCustomField();
        return cf.isPresent() ? cf.get().getIdAsLong() : -1;
    }

    public String getTeamFieldName() {
        CustomField teamCf = getTeamCustomField();
        // Gives null both for a null field and for a name containing "deprecated"
        // (case-sensitive), so "Team (deprecated)" yields null. Any other name is returned
        // unchanged.
        if (teamCf == null || teamCf.getName().contains("deprecated")) {
            return null;
        }
        return teamCf.getName();
    }

    /**
     * Unwraps the team custom field service's result with get(). getFieldLayouts and
     * getTeamFieldName both rely on this.
     */
    private CustomField getTeamCustomField() {
        return teamCustomFieldService.getTeamCf().get();
    }
}
