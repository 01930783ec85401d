/*
 * Deletes a team for the signed-in user, but only when TeamAccessManager says that user holds
 * global team administration rights. When allowed, execute removes the team's permission groups,
 * then its stored record, then its custom field values, all keyed by the team id, and reports
 * success with an empty error collection. Otherwise nothing is deleted, and the outcome carries a
 * FORBIDDEN error with a translated message.
 */
package com.pridedor.team.service;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.pridedor.pgp.services.PermissionGroupManager;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.api.DeleteTeamCommand;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamCustomFieldService;

import org.springframework.stereotype.Component;

@Component
public class DeleteTeamCommandImpl implements DeleteTeamCommand {
    /**
     * Translation key for the message shown when the caller lacks global team administration;
     * errorFromKey resolves it through i18nResources.
     */
    private final String TEMPO_TEAMS_MANAGE_SERVICE_ERROR_TEAM_ADMIN_PERMISSION = "tempo-teams.manage.service.error.team.admin.permission";
    private final TeamAccessManager teamAccessManager;
    private final UserAuthenticationContext authContext;
    private final TeamAOService aoService;
    private final TeamCustomFieldService teamCustomFieldService;
    private final PermissionGroupManager permissionGroupManager;
    private final I18nResources i18nResources;

    public DeleteTeamCommandImpl(TeamAOService aoService, TeamCustomFieldService teamCustomFieldService, PermissionGroupManager permissionGroupManager,
            TeamAccessManager teamAccessManager, UserAuthenticationContext authContext, I18nResources i18nResources) {
        this.aoService = aoService;
        this.teamCustomFieldService = teamCustomFieldService;
        this.permissionGroupManager = permissionGroupManager;
        this.teamAccessManager = teamAccessManager;
        this.authContext = authContext;
        this.i18nResources = i18nResources;
    }

    @Override
    public ServiceOutcome execute(Team team) {
        // The check runs before any deletion, so a refused call leaves the team untouched and
        // never reads the team argument.
        if (!teamAccessManager.hasGlobalTeamAdministrationPermission(authContext.getAuthenticatedUser())) {
            return errorFromKey(TEMPO_TEAMS_MANAGE_SERVICE_ERROR_TEAM_ADMIN_PERMISSION, ErrorCollection.Reason.FORBIDDEN);
        }
        // The team must be non-null, because its id is read here without a guard.
        permissionGroupManager.deleteForTeam(team.getId());
        aoService.deleteTeam(team.getId());
        teamCustomFieldService.clearTeamCFValues(team.getId());
        return new ServiceOutcomeImpl(new SimpleErrorCollection());
    }

    /**
     * Builds a failed outcome holding one translated message that is not tied to a field, tagged
     * with the given reason.
     */
    private ServiceOutcomeImpl errorFromKey(String errorKey, ErrorCollection.Reason reason) {
        ErrorCollection errorCollection = new SimpleErrorCollection();
        errorCollection.addErrorMessage(i18nResources.getText(errorKey), reason);
        return ServiceOutcomeImpl.from(errorCollection);
    }
}
