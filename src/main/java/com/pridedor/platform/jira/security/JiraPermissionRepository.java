/*
 * Answers project permission questions through the host's permission manager, turning each plain
 * permission key into a ProjectPermissionKey and the plug-in user into the host's user through
 * JiraUserUtils.
 */
package com.pridedor.platform.jira.security;

import com.atlassian.jira.permission.ProjectPermissionKey;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.pridedor.platform.api.security.PermissionRepository;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.jira.user.JiraUserUtils;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Project permissions from the host's permission manager.
 */
@Component
public class JiraPermissionRepository implements PermissionRepository {
    private final PermissionManager permissionManager;
    private final ProjectManager projectManager;

    public JiraPermissionRepository(PermissionManager permissionManager, ProjectManager projectManager) {
        this.permissionManager = permissionManager;
        this.projectManager = projectManager;
    }

    @Override
    public Collection<ProjectIdentifier> getProjectPermissions(TempoUser user, String permissionKey) {
        // Returns a new list holding only each project's id and key, in the order the permission
        // manager yields the projects.
        return permissionManager.getProjects(new ProjectPermissionKey(permissionKey), JiraUserUtils.toApplicationUser(user)).stream()
                .map(project -> new ProjectIdentifier(project.getId(), project.getKey()))
                .collect(Collectors.toList());
    }

    @Override
    public boolean hasProjectPermissions(TempoUser user, long projectId, Set<String> permissionKeys) {
        // Every key must be held: the check stops at the first one missing, and an empty key set
        // gives true. The project is looked up again for each key.
        return permissionKeys.stream().allMatch(key -> permissionManager.hasPermission(new ProjectPermissionKey(key),
                projectManager.getProjectObj(projectId), JiraUserUtils.toApplicationUser(user)));
    }
}
