package com.pridedor.pgp.services;

import java.util.Collection;
import java.util.Optional;

/**
 * Administration of a team's permission groups by the current user.
 */
public interface PermissionGroupAdminService {
    Optional<Integer> exists(int teamId, String name);

    Collection<DisplayPermissionGroup> getByTeam(int teamId);

    DisplayPermissionGroup create(int teamId, PermissionGroup permissionGroup);

    DisplayPermissionGroup update(int teamId, PermissionGroup permissionGroup);

    void delete(int teamId, int permissionGroupId);
}
