package com.pridedor.core.permission.migrate;

import com.pridedor.core.permission.DefaultTempoPermissionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Moves the holders of a permission of an older version to one of the plug-in's global
 * permissions.
 */
@Component
public class TempoPermissionMigrateManager {
    private final DefaultTempoPermissionManager permissionManager;

    public TempoPermissionMigrateManager(DefaultTempoPermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    /**
     * The old permission's groups and users are added to the global permission's; with
     * removeOldPermission the old permission is dropped.
     */
    public void migrateTempoPermissionToGlobalPermission(String oldPermissionKey, String globalPermissionKey, boolean removeOldPermission) {
        Collection<String> oldGrants = permissionManager.getGrants(oldPermissionKey);
        if (!oldGrants.isEmpty()) {
            Set<String> grants = new LinkedHashSet<>(permissionManager.getGrants(globalPermissionKey));
            grants.addAll(oldGrants);
            permissionManager.setGrants(globalPermissionKey, new ArrayList<>(grants));
        }
        if (removeOldPermission) {
            permissionManager.setGrants(oldPermissionKey, null);
        }
    }
}
