package com.pridedor.team.indexing.ao;

import com.atlassian.activeobjects.tx.Transactional;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.indexing.IndexQuery;
import com.pridedor.team.indexing.UserIndexRow;

import java.util.List;

/**
 * Each method runs in its own Active Objects transaction, so a multi-row update either completes
 * or is rolled back as a whole.
 */
@Transactional
public interface AoUserIndexService {

    /**
     * Creates a new index row from given data.
     *
     * @param row Row to create.
     */
    void createRow(UserIndexRow row);

    /**
     * Updates the index row matching provided uniqueKey.
     * If not found, a new row is created.
     * @param row Updated row.
     */
    void updateRow(UserIndexRow row);

    /**
     * Updates the rows with given user.
     *
     * @param user The new user values
     * @return true if the rows were successfully updated, false otherwise.
     */
    boolean updateRowsOnUserUpdate(TempoUser user);

    /**
     * @param userKey userKey to match
     * @param displayName new display name
     * @param email new email
     * @return true if the rows were successfully updated, false otherwise.
     */
    boolean updateRowsOnUserUpdate(String userKey, String displayName, String email);

    /**
     * Updates the role name of all the rows having the old role name.
     *
     * @param newName new name
     * @param oldName old name
     * @return true, if the operation was successful.
     */
    boolean updateRowsOnRoleNameChange(String newName, String oldName);

    /**
     * Deletes index row by uniqueKey.
     *
     * @param uniqueKey uniqueKey to match
     * @return true if the row was successfully deleted, false otherwise.
     */
    boolean deleteRow(String uniqueKey);

    /**
     * Deletes the given user's index rows.
     *
     * @param userKey userKey to match
     * @return true if the rows were successfully deleted, false otherwise.
     */
    boolean deleteRows(String userKey);

    /**
     * @param teamId team
     */
    void deleteTeamRows(int teamId);

    /**
     * Deletes all index rows.
     *
     * @return true if the rows were successfully deleted, false otherwise.
     */
    boolean deleteAll();

    /**
     * Searches index for matching rows.
     *
     * @param indexQuery query object
     * @return list of index rows.
     */
    List<UserIndexRow> getRows(IndexQuery indexQuery);
}
