/*
 * Holds a permission key and team id. Equality uses both, so the same key in two teams counts
 * twice, while repeats of one key in one team collapse in a set.
 */
package com.pridedor.pgp.services;

import java.util.Objects;

/**
 * A permission key that a permission group grants in one team.
 */
public class PermissionGroupPermission {
    private final String key;
    private final int teamId;

    public PermissionGroupPermission(String key, int teamId) {
        this.key = key;
        this.teamId = teamId;
    }

    public String getKey() {
        return key;
    }

    public int getTeamId() {
        return teamId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PermissionGroupPermission && teamId == ((PermissionGroupPermission) o).teamId
                && Objects.equals(key, ((PermissionGroupPermission) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, teamId);
    }
}
