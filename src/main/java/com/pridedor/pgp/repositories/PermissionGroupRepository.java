/*
 * Declares team-scoped storage for permission groups: create, update, delete and lookup by name or
 * id within a team. It also declares queries across several teams, and a query for permissions by
 * member type and member keys.
 */
package com.pridedor.pgp.repositories;

import com.pridedor.pgp.services.PermissionGroup;
import com.pridedor.pgp.services.PermissionGroupMember;
import com.pridedor.pgp.services.PermissionGroupPermission;

import java.util.Collection;
import java.util.Optional;

public interface PermissionGroupRepository {
    PermissionGroup create(PermissionGroup permissionGroup, int teamId);

    PermissionGroup update(PermissionGroup permissionGroup, int teamId);

    void delete(int permissionGroupId, int teamId);

    void deleteForTeam(int teamId);

    /**
     * Unlike create and update, this returns nothing, so callers that need the stored group must
     * look it up afterwards.
     */
    void createOrUpdate(PermissionGroup permissionGroup, int teamId);

    /**
     * Takes no team id, so this check is not narrowed to a team by its signature.
     */
    boolean isNameAvailable(String name);

    Optional<PermissionGroup> findPermissionGroupForTeam(String name, int teamId);

    Optional<PermissionGroup> findPermissionGroupForTeam(int id, int teamId);

    Collection<PermissionGroup> findPermissionGroupsForTeam(int teamId);

    Collection<PermissionGroup> findPermissionGroupsWithPermissionsForTeams(Collection<Integer> teamIds);

    Collection<PermissionGroupPermission> findPermissionsForTeams(String permissionGroupName, Collection<Integer> teamIds);

    Collection<PermissionGroupPermission> findPermissionsForMembers(PermissionGroupMember.Type memberType, Collection<String> memberKeys);
}
