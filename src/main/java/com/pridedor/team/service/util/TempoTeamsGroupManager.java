/*
 * Answers group membership and lookup questions by delegating each call to the group repository,
 * converting between the host's ApplicationUser and TempoUser where the caller works with the host
 * type. It keeps no state beyond the two injected repositories; the user repository is used only
 * to resolve a user name before a group lookup.
 */
package com.pridedor.team.service.util;

import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.platform.api.user.GroupRepository;
import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.platform.jira.user.JiraUserUtils;

import java.util.Collection;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TempoTeamsGroupManager {

    private final GroupRepository groupRepository;
    private final UserRepository userRepository;


    @Autowired
    public TempoTeamsGroupManager(GroupRepository groupRepository, UserRepository userRepository) {
        this.groupRepository = groupRepository;
        this.userRepository = userRepository;
    }

    public Collection<TempoUser> getActiveTempoUsersInGroup(String groupName) {
        return groupRepository.getActiveUsersInGroup(groupName);
    }

    public Collection<TempoUser> getTempoUsersInGroup(String groupName) {
        return groupRepository.getUsersInGroup(groupName);
    }

    /**
     * All users of the group, as the host's users.
     */
    public Collection<ApplicationUser> getUsersInGroup(String groupName) {
        // Converts each TempoUser from the repository with JiraUserUtils into a new list, so the
        // result has the repository's order and size.
        return groupRepository.getUsersInGroup(groupName).stream().map(JiraUserUtils::toApplicationUser).collect(Collectors.toList());
    }

    /**
     * Same question as getActiveTempoUsersInGroup, but routed to the repository method that skips
     * its cache.
     */
    public Collection<TempoUser> getActiveTempoUsersInGroupIgnoringCache(String groupName) {
        return groupRepository.getActiveUsersInGroupIgnoringCache(groupName);
    }

    public Collection<String> getGroupNamesForUser(@Nonnull TempoUser user) {
        return groupRepository.getGroupNamesForUser(user);
    }

    public Collection<String> getGroupNamesForUser(@Nonnull ApplicationUser user) {
        // Converts the host user to a TempoUser first, so all three overloads end in the same
        // repository call.
        return groupRepository.getGroupNamesForUser(JiraUserUtils.toTempoUser(user));
    }

    public Collection<String> getGroupNamesForUser(String userName) {
        // Resolves the name with the lookup that still yields a user for unknown names, then asks
        // for that user's groups.
        return groupRepository.getGroupNamesForUser(userRepository.getUserByNameEvenWhenUnknown(userName));
    }

    public Collection<String> getUserNamesInGroup(String groupName) {
        return groupRepository.getUserNamesInGroup(groupName);
    }

    public TempoGroup getTempoGroup(String groupName) {
        return groupRepository.getGroup(groupName);
    }

    public TempoGroup getTempoGroupEvenWhenUnknown(String groupName) {
        return groupRepository.getGroupEvenWhenUnknown(groupName);
    }

    public boolean groupExists(String groupName) {
        return groupRepository.groupExists(groupName);
    }
}
