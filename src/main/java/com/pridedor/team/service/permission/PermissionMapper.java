/*
 * Translates between TempoPermission values and legacy permission key strings through one static
 * ordered map that is filled once when the class loads. toLegacy looks a permission up directly,
 * while fromLegacy scans the entries in insertion order and returns the permission key of the
 * first entry whose value matches.
 */
package com.pridedor.team.service.permission;

import com.google.common.collect.Maps;
import com.pridedor.pgp.TempoPermission;

import java.util.Map;
import java.util.Optional;

public class PermissionMapper {
    private static Map<TempoPermission, String> oldPermissionMapper = Maps.newLinkedHashMap();

    static String PLANNING_PERMISSION_KEY = "tempo.planner.plan.permission";

    static {
        // PLAN_APPROVE and PLAN_MANAGE share one legacy key. The map keeps this order, so
        // fromLegacy on that key always returns PLAN_APPROVE, the first one put.
        oldPermissionMapper.put(TempoPermission.PLAN_APPROVE, PLANNING_PERMISSION_KEY);
        oldPermissionMapper.put(TempoPermission.PLAN_MANAGE, PLANNING_PERMISSION_KEY);
        oldPermissionMapper.put(TempoPermission.WORKLOG_APPROVE, "tempo.timesheets.approve.timesheet");
    }

    public static String toLegacy(TempoPermission permission) {
        // Returns null for any permission not put into the map in the static block.
        return oldPermissionMapper.get(permission);
    }

    public static String fromLegacy(String legacyPermission) {
        Optional<Map.Entry<TempoPermission, String>> mapped = oldPermissionMapper.entrySet().stream()
                .filter(p -> p.getValue().equals(legacyPermission))
                .findFirst();
        // An unknown legacy key, or null, matches no entry and yields null. A match yields the
        // permission's own key string, not the enum value.
        return mapped.isPresent() ? mapped.get().getKey().getPermissionKey() : null;
    }
}
