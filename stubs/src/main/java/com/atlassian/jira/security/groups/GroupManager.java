// Stand-in for the host's group manager (Jira is not available here): groups and memberships (by
// user name) in memory, seeded at start from the stand-in's data file.
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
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
    private final Map<String, Set<String>> memberNamesByGroup = new ConcurrentHashMap<>();

    public GroupManager(UserManager userManager) {
        this.userManager = userManager;
    }

    public Group createGroup(String groupName) {
        memberNamesByGroup.computeIfAbsent(groupName, g -> new ConcurrentSkipListSet<>());
        return getGroup(groupName);
    }

    public void addUserToGroup(String userName, String groupName) {
        createGroup(groupName);
        memberNamesByGroup.get(groupName).add(userName);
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
