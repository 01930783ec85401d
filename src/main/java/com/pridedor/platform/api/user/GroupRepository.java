/*
 * Declares group lookups by group name and the reverse lookup of a user's group names;
 * JiraGroupRepository implements them over the host's group manager.
 */
package com.pridedor.platform.api.user;

import java.util.Collection;

/**
 * Looks groups and their users up by group name.
 */
public interface GroupRepository {
    TempoGroup getGroup(String groupName);

    /**
     * JiraGroupRepository answers this without asking whether the group exists.
     */
    TempoGroup getGroupEvenWhenUnknown(String groupName);

    boolean groupExists(String groupName);

    Collection<TempoUser> getUsersInGroup(String groupName);

    Collection<TempoUser> getActiveUsersInGroup(String groupName);

    Collection<TempoUser> getActiveUsersInGroupIgnoringCache(String groupName);

    Collection<String> getUserNamesInGroup(String groupName);

    Collection<String> getGroupNamesForUser(TempoUser user);

    boolean isUserInGroup(String userName, String groupName);
}
