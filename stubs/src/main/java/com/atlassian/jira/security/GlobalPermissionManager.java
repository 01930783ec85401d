// Stand-in for the host's global permissions (Jira is not available here): each host global
// permission is granted to the groups that the stand-in's data file names.
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GlobalPermissionManager {
    private final GroupManager groupManager;
    private final Map<String, Collection<String>> groupsByPermission = new ConcurrentHashMap<>();

    public GlobalPermissionManager(GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    public void grant(String permissionKey, String groupName) {
        groupsByPermission.computeIfAbsent(permissionKey, k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(groupName);
    }

    public boolean hasPermission(GlobalPermissionKey permission, ApplicationUser user) {
        if (user == null || !user.isActive()) {
            return false;
        }
        return groupsByPermission.getOrDefault(permission.getKey(), List.of()).stream()
                .anyMatch(group -> groupManager.isUserInGroup(user.getUsername(), group));
    }
}
