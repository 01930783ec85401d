/*
 * Builds and parses the JSON strings used as permission cache keys. A member key holds the
 * permission key, user key and type, and a team key holds the permission key, team id and type.
 * fromKey reads either form back with Gson, and any field a key never set comes back null.
 */
package com.pridedor.team.ao.v2.permission;

import com.google.gson.Gson;
import com.pridedor.team.api.permission.TeamPermission;

import javax.xml.bind.annotation.XmlAttribute;

public class PermissionCacheKey {

    @XmlAttribute
    String permissionKey;

    @XmlAttribute
    String userKey;

    @XmlAttribute
    Integer teamId;

    @XmlAttribute
    String type;

    /**
     * Gson calls this no-argument constructor when parsing; other code builds keys only through
     * the static methods.
     */
    private PermissionCacheKey() {

    }

    /**
     * teamId stays null here, and a Gson with default settings leaves null fields out of the JSON,
     * so a member key's text has no teamId entry.
     */
    public static String toMemberPermissionCacheKey(String permissionKey, String userKey, TeamPermission.Type type, Gson gson) {
        final PermissionCacheKey permissionCacheKey = new PermissionCacheKey();
        permissionCacheKey.permissionKey = permissionKey;
        permissionCacheKey.userKey = userKey;
        permissionCacheKey.type = type.toString();
        return gson.toJson(permissionCacheKey);
    }

    public static String toTeamPermissionCacheKey(String permissionKey, int teamId, TeamPermission.Type type, Gson gson) {
        final PermissionCacheKey permissionCacheKey = new PermissionCacheKey();
        permissionCacheKey.permissionKey = permissionKey;
        permissionCacheKey.teamId = teamId;
        permissionCacheKey.type = type.toString();
        return gson.toJson(permissionCacheKey);
    }

    public static PermissionCacheKey fromKey(String key, Gson gson) {
        return gson.fromJson(key, PermissionCacheKey.class);
    }

    public String getPermissionKey() {
        return permissionKey;
    }

    public String getUserKey() {
        return userKey;
    }

    /**
     * Turns the stored constant name back into the enum; a missing type or an unknown name makes
     * valueOf throw.
     */
    public TeamPermission.Type getType() {
        return TeamPermission.Type.valueOf(type);
    }

    public Integer getTeamId() {
        return teamId;
    }
}
