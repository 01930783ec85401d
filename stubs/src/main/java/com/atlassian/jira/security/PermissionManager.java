// Stand-in for the host's project permissions (Jira is not available here): each project
// permission is granted, in every project, to the groups that the stand-in's data file names.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.ProjectPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class PermissionManager {
    private final ProjectManager projectManager;
    private final GroupManager groupManager;
    private final Map<String, Collection<String>> groupsByPermission = new ConcurrentHashMap<>();

    public PermissionManager(ProjectManager projectManager, GroupManager groupManager) {
        this.projectManager = projectManager;
        this.groupManager = groupManager;
    }

    public void grant(String permissionKey, String groupName) {
        groupsByPermission.computeIfAbsent(permissionKey, k -> new CopyOnWriteArrayList<>()).add(groupName);
    }

    /**
     * Only a null project is refused: each grant holds in every project, and no anonymous user
     * passes, unlike Jira, whose schemes differ by project and can grant anyone.
     */
    public boolean hasPermission(ProjectPermissionKey permission, Project project, ApplicationUser user) {
        return project != null && user != null && user.isActive()
                && groupsByPermission.getOrDefault(permission.permissionKey(), List.of()).stream()
                .anyMatch(group -> groupManager.isUserInGroup(user.getUsername(), group));
    }

    public Collection<Project> getProjects(ProjectPermissionKey permission, ApplicationUser user) {
        return projectManager.getProjectObjects().stream().filter(p -> hasPermission(permission, p, user)).collect(Collectors.toList());
    }
}
