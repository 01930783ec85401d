/*
 * Declares the team access checks the services use: three return an ErrorCollection of refusals,
 * and one answers whether a user has global team administration.
 */
package com.pridedor.team.service;

import com.atlassian.jira.util.ErrorCollection;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.Team;

public interface TeamAccessManager {

    /**
     * Global permission key passed to the permission manager for team administration.
     */
    String TEMPO_PERMISSION_GLOBAL_TEMPO_TEAM_ADMINISTRATOR = "GLOBAL_TEMPO_TEAM_ADMINISTRATOR";

    ErrorCollection validateManageTeamPermissionForUser(TempoUser user, Team team);

    ErrorCollection validateIsAllowedToViewTeam(TempoUser user, Team team);

    ErrorCollection validateBrowseTeamPermission(TempoUser user, Team team);

    boolean hasGlobalTeamAdministrationPermission(TempoUser user);
}
