package com.pridedor.platform.api.security;

import com.pridedor.platform.api.user.TempoUser;

import java.util.Collection;
import java.util.Set;

/**
 * The host's project permissions of a user.
 */
public interface PermissionRepository {
    /**
     * The projects in which the user holds the permission.
     */
    Collection<ProjectIdentifier> getProjectPermissions(TempoUser user, String permissionKey);

    /**
     * Whether the user holds every one of the permissions in the project.
     */
    boolean hasProjectPermissions(TempoUser user, long projectId, Set<String> permissionKeys);

    /**
     * A project by id and key.
     */
    final class ProjectIdentifier {
        private final Long id;
        private final String key;

        public ProjectIdentifier(Long id, String key) {
            this.id = id;
            this.key = key;
        }

        public Long getId() {
            return id;
        }

        public String getKey() {
            return key;
        }
    }
}
