package com.pridedor.team.api.permission;

import com.atlassian.jira.bc.ServiceOutcome;
import com.pridedor.team.ao.v2.permission.UserTeamPermissions;

import java.util.Collection;

/**
 * TeamPermission Service.
 */

public interface UserTeamPermissionService {

    /**
     * For currently logged user.
     *
     * Get listing with users team permissions.
     * @return permissions with user team
     */
    ServiceOutcome<Collection<UserTeamPermissions>> getTeamPermissions();
}
