package com.pridedor.core.permission.api;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.platform.api.project.TempoProject;
import com.pridedor.platform.api.user.TempoUser;

/**
 * Global permissions (the plug-in's keys, such as GLOBAL_TEMPO_TEAM_ADMINISTRATOR, and the host's,
 * such as ADMINISTER) of a user.
 */
public interface TempoPermissionManager {
    boolean hasUserGlobalPermission(String permissionKey, TempoUser user);

    boolean hasUserGlobalPermission(String permissionKey, String userKey);

    boolean hasUserGlobalPermission(String permissionKey, ApplicationUser user);

    /**
     * A project permission of the host (such as BROWSE_PROJECTS) in the project.
     */
    boolean hasUserProjectPermission(String permissionKey, TempoProject project, TempoUser user);

    boolean hasUserProjectPermission(String permissionKey, Project project, ApplicationUser user);
}
