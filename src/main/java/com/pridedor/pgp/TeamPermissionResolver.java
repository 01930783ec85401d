package com.pridedor.pgp;

import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.platform.api.user.TempoUser;

import java.util.Collection;
import java.util.Set;

/**
 * Resolves the team permissions a user gets through Permission Groups. Results can be cached, so
 * the clearPermissionCache methods exist to make later queries see changed groups, memberships or
 * licenses.
 */
public interface TeamPermissionResolver {

    /**
     * Check if user has permission in the team
     *
     * @param userId
     * @param teamId
     * @param tempoPermission
     * @return true if user has permission in the team
     */
    boolean hasUserTeamPermission(String userId, int teamId, TempoPermission tempoPermission);

    /**
     * Check if user has permission in the team
     *
     * @param tempoUser
     * @param teamId
     * @param tempoPermission
     * @return true if user has permission in the team
     */
    boolean hasUserTeamPermission(TempoUser tempoUser, int teamId, TempoPermission tempoPermission);

    /**
     * Gets team ids were given user has certain permission.
     *
     * @param userId
     * @return
     */
    EffectiveUserPermissions getTeamIdsWithPermission(String userId);

    /**
     * Gets team ids were given user has certain permission.
     *
     * @param tempoUser
     * @return
     */
    EffectiveUserPermissions getTeamIdsWithPermission(TempoUser tempoUser);

    /**
     * Get all users for which user has a certain permission
     *
     * @param userKey
     * @param dateRange
     * @param permission
     * @return
     */
    Set<String> getUsersWithPermissionForUser(String userKey, LocalDateRange dateRange, TempoPermission permission);

    /**
     * Get all users that have the given permission for the given teams
     * @param permission
     * @param teamIds
     * @return
     */
    Set<String> findUsersWithPermissionForTeams(TempoPermission permission, Collection<Integer> teamIds);

    /**
     * @param userKey The ID of the user whose permissions for their members are returned.
     * @return Permissions in terms of the members of the user.
     */
    UserMemberPermissions getUserPermissionsForMembers(String userKey);

    /**
     * @param tempoUser The user whose permissions for their members are returned.
     * @return Permissions in terms of the members of the user.
     */
    UserMemberPermissions getUserPermissionsForMembers(TempoUser tempoUser);

    /**
     * Clear permission cache for every user, so each user's permissions are recomputed on their
     * next lookup.
     */
    void clearPermissionCache();

    /**
     * Clear permission cache for given single user
     * @param userId
     */
    void clearPermissionCache(String userId);
}
