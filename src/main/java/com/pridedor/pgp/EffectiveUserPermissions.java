package com.pridedor.pgp;

import java.util.Set;

/**
 * Allows to check if a certain user has specific permissions in specific teams.
 * <p>
 * This merges permissions from all Permission Groups in which the user is in.
 * </p>
 */
public interface EffectiveUserPermissions {

    /**
     * @param teamId a team id
     * @param permission a permission
     * @return {@code true} if the user has permission, {@code false} otherwise
     */
    boolean hasPermissions(int teamId, TempoPermission permission);

    /**
     * Returns all permissions that the user has in a specific team.
     * @param teamId a team id
     * @return Team permissions or null if user has no permissions in the team
     */
    Set<TempoPermission> getTeamPermissions(int teamId);

    /**
     * @return all team IDs in which the user has at least one privilege
     */
    Set<Integer> getTeamIds();

    /**
     * @return true if the user has this permission in at least one team
     */
    boolean hasPermissionInAnyTeam(TempoPermission permission);

    /**
     * @return IDs of all teams in which the user has the given permission
     */
    Set<Integer> teamsWithPermission(TempoPermission permission);
}
