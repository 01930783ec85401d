// Stand-in for the host's group manager (Jira is not available here): groups and memberships (by
// user name) in memory, seeded at start from the stand-in's data file. Deleting a group and adding
// or removing a member publish the directory's events, as the host does.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipCreatedEvent;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

public class GroupManager {
    private final UserManager userManager;
    private final EventPublisher eventPublisher;
    /**
     * Group and user names match case-sensitively here, so "Admins" and "admins" are two groups,
     * while Jira compares both kinds of name without regard to case.
     */
    private final Map<String, Set<String>> memberNamesByGroup = new ConcurrentHashMap<>();

    public GroupManager(UserManager userManager, EventPublisher eventPublisher) {
        this.userManager = userManager;
        this.eventPublisher = eventPublisher;
    }

    /**
     * A name that already exists gives back its group unchanged here, where Jira's group manager
     * refuses to create a group whose name exists.
     */
    public Group createGroup(String groupName) {
        memberNamesByGroup.computeIfAbsent(groupName, g -> new ConcurrentSkipListSet<>());
        return getGroup(groupName);
    }

    public void addUserToGroup(String userName, String groupName) {
        createGroup(groupName);
        if (memberNamesByGroup.get(groupName).add(userName)) {
            eventPublisher.publish(new GroupMembershipCreatedEvent(groupName));
        }
    }

    public void removeUserFromGroup(String userName, String groupName) {
        Set<String> memberNames = memberNamesByGroup.get(groupName);
        if (memberNames != null && memberNames.remove(userName)) {
            eventPublisher.publish(new GroupMembershipDeletedEvent(userName, groupName));
        }
    }

    public void deleteGroup(String groupName) {
        if (memberNamesByGroup.remove(groupName) != null) {
            eventPublisher.publish(new GroupDeletedEvent(groupName));
        }
    }

    public boolean groupExists(String groupName) {
        return groupName != null && memberNamesByGroup.containsKey(groupName);
    }

    public Group getGroup(String groupName) {
        return groupExists(groupName) ? new StandInGroup(groupName) : null;
    }

    public Collection<String> getUserNamesInGroup(String groupName) {
        return new TreeSet<>(memberNamesByGroup.getOrDefault(groupName, Set.of()));
    }

    public Collection<ApplicationUser> getUsersInGroup(String groupName) {
        return getUserNamesInGroup(groupName).stream().map(userManager::getUserByName).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public Collection<String> getGroupNamesForUser(String userName) {
        return memberNamesByGroup.entrySet().stream().filter(e -> e.getValue().contains(userName)).map(Map.Entry::getKey)
                .collect(Collectors.toCollection(TreeSet::new));
    }

    public boolean isUserInGroup(String userName, String groupName) {
        return memberNamesByGroup.getOrDefault(groupName, Set.of()).contains(userName);
    }

    private static final class StandInGroup implements Group {
        private final String name;

        private StandInGroup(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public boolean equals(Object o) {
            return o instanceof Group && name.equals(((Group) o).getName());
        }

        public int hashCode() {
            return name.hashCode();
        }
    }
}
