package com.pridedor.team.ao.v2.permission;

import com.atlassian.activeobjects.tx.Transactional;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.api.permission.TeamPermission;

import java.util.Collection;
import java.util.Set;

public interface TeamPermissionAOService {

    Set<String> getGroupsForTeamPermission(final String permissionKey, int teamId);

    Set<String> getUsersForTeamPermission(final String permissionKey, int teamId);

    /**
     * Runs in one transaction, so a failure leaves no partial change.
     */
    @Transactional
    void updateMemberKeysForTeamPermission(final String permissionKey, final TeamPermission.Type type, final Collection<String> memberKeys, int teamId);

    @Transactional
    void updateAllMemberKeysForTeamPermission(final String permissionKey, final Collection<String> userKeys, final Collection<String> groupNames, int teamId);

    /**
     * A team qualifies through the user key or any of the given group keys.
     */
    Set<TeamModel> getTeamsForUserWithPermission(final String permissionKey, final String userKey, final Collection<String> userGroupKeys);

    UsersTeamsPermissions getAllUserTeamsPermissions();

    /**
     * The teams in which the permission is granted to the user directly, with the keys granted.
     */
    Collection<UserTeamPermissions> getUserTeamsPermissions(final String userKey);

    /**
     * Whether the permission is granted in any team to the user or one of the given groups.
     */
    boolean userHasPermission(final String permissionKey, final String userKey, final Collection<String> userGroupKeys);
}
