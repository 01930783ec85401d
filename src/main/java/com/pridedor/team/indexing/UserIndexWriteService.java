package com.pridedor.team.indexing;

import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.indexing.SingleMembershipDoc;

import java.util.Map;

/**
 * Keeps the user index in line with user, group, team and membership changes. In the
 * implementation each active user gets one row without a membership, plus one row per membership
 * doc. Methods that act on a single user or membership change only the rows for that key. indexAll
 * and reindexTeam delete rows first and then rebuild them from the membership service.
 */
public interface UserIndexWriteService {
    /**
     * Completely fill the user index from scratch, deleting all previous data in the index.
     * To re-index everything. Including team membership and default user information.
     */
    void indexAll();

    /**
     * Update all occurrences of a provided user in the index.
     * @param user Information for updated user.
     */
    void updateIndexOnUserUpdate(TempoUser user);

    /**
     * Create row with user information for new user.
     * @param user Information for created user.
     */
    void updateIndexOnUserCreated(TempoUser user);

    /**
     * Update all occurrences of a provided user in the index.
     * @param userKey  JIRA User Key
     * @param displayName Display name
     * @param email Email address
     */
    void updateIndexOnUserUpdate(String userKey, String displayName, String email);

    /**
     * Delete all occurrences of a provided user in the index.
     * @param userKey JIRA User Key
     */
    void updateIndexOnUserDelete(String userKey);

    /**
     * Alter the index regarding changes of memberships. This can either delete a row or update an existing row.
     * Will alter one or more rows.
     * @param docs documents
     */
    void updateIndexOnMembershipChange(Map<String, SingleMembershipDoc> docs);

    /**
     * Update all users who are in a group with a specified group name.
     * @param groupName name of group.
     */
    void updateIndexOnGroupChange(String groupName);

    /**
     * Check index for old role names and change them to the provided new role name
     * @param newName new name to use.
     * @param oldName old name to search for and change.
     */
    void updateIndexOnTeamRoleNameChange(String newName, String oldName);

    /**
     * Assuming a user was removed from index when deactivated. Re-add the user and it's membership details.
     * @param user An active user
     * @throws IllegalArgumentException is thrown if a null user is passed in.
     */
    void updateIndexOnUserReActivated(TempoUser user);

    /**
     * Rebuild a team in the index.
     * @param teamId Team to index
     */
    void reindexTeam(int teamId);
}
