/*
 * Holds the permission keys that one member has in one team; UsersTeamsPermissions builds these
 * while it streams permission rows.
 */
package com.pridedor.team.ao.v2.permission;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

/**
 * Models a list of permissions for a user for a team.
 */
public class UserTeamPermissions {
    private final String userKey;
    private final Integer teamId;
    /**
     * A set, so the same key added twice is stored once.
     */
    private final Set<String> permissionKeys = Sets.newHashSet();

    public UserTeamPermissions(String userKey, int teamId) {
        this.userKey = userKey;
        this.teamId = teamId;
    }

    public String getUserKey() {
        return userKey;
    }

    public Integer getTeamId() {
        return teamId;
    }

    /**
     * Returns the live set rather than a copy.
     */
    public Collection<String> getPermissionKeys() {
        return permissionKeys;
    }

    public void addPermissionKey(String permissionKey) {
        permissionKeys.add(permissionKey);
    }
}
