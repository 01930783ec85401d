/*
 * Answers team access questions from three sources: TeamPermissionResolver for the per-team manage
 * right, TeamVisibilityService plus the team's public flag for viewing, and the global permission
 * manager for team administration. Each validation builds a new collection that is empty when
 * access is allowed and otherwise holds one FORBIDDEN error keyed id.
 */
package com.pridedor.team.service;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.pgp.TeamPermissionResolver;
import com.pridedor.pgp.TempoPermission;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.Team;
import com.pridedor.team.service.visibility.TeamVisibilityService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamAccessManagerImpl implements TeamAccessManager {

    private final TempoPermissionManager tempoPermissionManager;
    private final I18nResources i18nResources;
    private final TeamVisibilityService teamVisibilityService;
    private final TeamPermissionResolver teamPermissionResolver;

    @Autowired
    public TeamAccessManagerImpl(TempoPermissionManager tempoPermissionManager, I18nResources i18nResources, TeamVisibilityService teamVisibilityService, TeamPermissionResolver teamPermissionResolver) {
        this.tempoPermissionManager = tempoPermissionManager;
        this.i18nResources = i18nResources;
        this.teamVisibilityService = teamVisibilityService;
        this.teamPermissionResolver = teamPermissionResolver;
    }

    @Override
    public ErrorCollection validateManageTeamPermissionForUser(TempoUser user, Team team) {
        final ErrorCollection errors = new SimpleErrorCollection();
        // A null team is reported under the not.found key with 0 as the message argument and
        // reason FORBIDDEN. There is no administrator shortcut here, so the resolver alone
        // decides.
        if (team == null) {
            errors.addError("id", i18nResources.getText("tempo-teams.manage.service.team.not.found", 0), ErrorCollection.Reason.FORBIDDEN);
        } else if (!teamPermissionResolver.hasUserTeamPermission(user, team.getId(), TempoPermission.TEAM_MANAGE)) {
            errors.addError("id", i18nResources.getText("tempo-teams.manage.service.no.permission"), ErrorCollection.Reason.FORBIDDEN);
        }
        return errors;
    }

    @Override
    public ErrorCollection validateIsAllowedToViewTeam(TempoUser user, Team team) {
        final ErrorCollection errors = new SimpleErrorCollection();
        // Global team administrators may view any team, even a null one; the null-user guard
        // avoids calling getKey on null.
        if (user != null && hasGlobalTeamAdministrationPermission(user)) {
            return errors;
        }
        // Anyone else may view a team only when it is visible to them or public. For example, a
        // public team they cannot otherwise see passes, while a private team they cannot see
        // fails.
        if (user == null || team == null || (!teamVisibilityService.canUserSeeTeam(user, team) && !team.getIsPublic())) {
            errors.addError("id", i18nResources.getText("tempo-teams.manage.service.no.browse.permission"), ErrorCollection.Reason.FORBIDDEN);
        }
        return errors;
    }

    /**
     * Browsing a team is viewing it: the same rule as validateIsAllowedToViewTeam.
     */
    @Override
    public ErrorCollection validateBrowseTeamPermission(TempoUser user, Team team) {
        return validateIsAllowedToViewTeam(user, team);
    }

    @Override
    public boolean hasGlobalTeamAdministrationPermission(TempoUser user) {
        // The user must be non-null, because its key is read directly.
        return hasGlobalTeamAdministrationPermission(user.getKey());
    }

    /**
     * Looks up the global administrator permission by user key.
     */
    private boolean hasGlobalTeamAdministrationPermission(String userKey) {
        return tempoPermissionManager.hasUserGlobalPermission(TEMPO_PERMISSION_GLOBAL_TEMPO_TEAM_ADMINISTRATOR, userKey);
    }
}
