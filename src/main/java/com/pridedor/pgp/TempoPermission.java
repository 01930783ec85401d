/*
 * Lists seven permissions, each tied to a string key, and maps keys back to constants through a
 * table filled once when the class initializes. get returns null for an unmatched key, which
 * callers use to skip unknown grants.
 */
package com.pridedor.pgp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public enum TempoPermission {

    WORKLOG_VIEW("permissions.worklog.view"),
    WORKLOG_MANAGE("permissions.worklog.manage"),
    WORKLOG_APPROVE("permissions.worklog.approve"),
    PLAN_VIEW("permissions.plan.view"),
    PLAN_MANAGE("permissions.plan.manage"),
    PLAN_APPROVE("permissions.plan.approve"),
    TEAM_MANAGE("permissions.team.manage");

    private static final Map<String, TempoPermission> lookup = new HashMap<>();

    static {
        // The static block runs after all constants exist, so values() is complete. Keys must stay
        // distinct, or a later constant would replace an earlier one.
        for(TempoPermission permission : TempoPermission.values()) {
            lookup.put(permission.getPermissionKey(), permission);
        }
    }

    public static Set<String> allPermissions(){
        return Arrays.stream(TempoPermission.values()).map(p -> p.getPermissionKey()).collect(Collectors.toSet());
    }

    private String permissionKey;

    TempoPermission(String permissionKey) {
        this.permissionKey = permissionKey;
    }

    public String getPermissionKey() {
        return permissionKey;
    }

    public static TempoPermission get(String key) {
        return lookup.get(key);
    }

}
