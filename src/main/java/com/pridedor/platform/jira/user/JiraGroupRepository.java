/*
 * Implements the group lookups on the host's GroupManager, converting each host user with
 * JiraUserUtils.toTempoUser. Group objects carry only the name, and the user lists are new lists
 * built on each call.
 */
package com.pridedor.platform.jira.user;

import com.atlassian.jira.security.groups.GroupManager;
import com.pridedor.platform.api.user.GroupRepository;
import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Groups from the host's group manager. An unknown group has no users.
 */
@Component
public class JiraGroupRepository implements GroupRepository {
    private final GroupManager groupManager;

    public JiraGroupRepository(GroupManager groupManager) {
        this.groupManager = groupManager;
    }

    @Override
    public TempoGroup getGroup(String groupName) {
        // Returns null for a name the group manager does not know.
        return groupManager.groupExists(groupName) ? new JiraTempoGroup(groupName) : null;
    }

    @Override
    public TempoGroup getGroupEvenWhenUnknown(String groupName) {
        // Never null and never checked: any name, even one that no group has, gives a group
        // carrying it.
        return new JiraTempoGroup(groupName);
    }

    @Override
    public boolean groupExists(String groupName) {
        return groupManager.groupExists(groupName);
    }

    @Override
    public Collection<TempoUser> getUsersInGroup(String groupName) {
        return groupManager.getUsersInGroup(groupName).stream().map(JiraUserUtils::toTempoUser).collect(Collectors.toList());
    }

    @Override
    public Collection<TempoUser> getActiveUsersInGroup(String groupName) {
        // Filters the converted users by isActive, keeping the group manager's order.
        return getUsersInGroup(groupName).stream().filter(TempoUser::isActive).collect(Collectors.toList());
    }

    @Override
    public Collection<TempoUser> getActiveUsersInGroupIgnoringCache(String groupName) {
        // Gives exactly what getActiveUsersInGroup gives; there is no separate path around a cache
        // here.
        return getActiveUsersInGroup(groupName);
    }

    @Override
    public Collection<String> getUserNamesInGroup(String groupName) {
        return groupManager.getUserNamesInGroup(groupName);
    }

    @Override
    public Collection<String> getGroupNamesForUser(TempoUser user) {
        // Looks the groups up by the user's user name, not by the key.
        return groupManager.getGroupNamesForUser(user.getUsername());
    }

    @Override
    public boolean isUserInGroup(String userName, String groupName) {
        return groupManager.isUserInGroup(userName, groupName);
    }
}
