// Stand-in for the host's application access (Jira is not available here): a user has access when
// in one of the groups that the stand-in's data file names.
package com.atlassian.jira.application;

import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApplicationRoleManager {
    private final GroupManager groupManager;
    private final Collection<String> accessGroups = new CopyOnWriteArrayList<>();

    public ApplicationRoleManager(GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    public void addAccessGroup(String groupName) {
        accessGroups.add(groupName);
    }

    public boolean hasAnyRole(ApplicationUser user) {
        return user != null && accessGroups.stream().anyMatch(group -> groupManager.isUserInGroup(user.getUsername(), group));
    }
}
