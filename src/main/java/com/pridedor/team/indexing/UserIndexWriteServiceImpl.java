/*
 * Keeps the AO-backed user index in step with changes to users, groups, teams and memberships. A
 * user can have one membership-independent row, built from the user alone, plus one row per
 * membership doc from MembershipIndexingService that combines the user record with that doc.
 * indexAll wipes the index and rebuilds it; the other methods change rows by user key, unique key,
 * role name or team. Invalid ServiceOutcomes are skipped without a message. In two methods an
 * inconsistency stops the loop midway with a log entry, and the rows already written stay.
 */
package com.pridedor.team.indexing;

import com.atlassian.jira.bc.ServiceOutcome;
import com.google.common.collect.Maps;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.core.users.keys.UserKeyConstants;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.api.indexing.MembershipIndexingService;
import com.pridedor.team.api.indexing.SingleMembershipDoc;
import com.pridedor.team.api.indexing.UsersMembershipDocs;
import com.pridedor.team.indexing.ao.AoUserIndexService;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserIndexWriteServiceImpl implements UserIndexWriteService {
    private static final Logger logger = Logger.getLogger(UserIndexWriteServiceImpl.class);

    private final MembershipIndexingService membershipIndexingService;
    private final AoUserIndexService aoUserIndexService;
    private final UserRepository userRepository;

    @Autowired
    public UserIndexWriteServiceImpl(MembershipIndexingService membershipIndexingService, AoUserIndexService aoUserIndexService, UserRepository userRepository) {
        this.membershipIndexingService = membershipIndexingService;
        this.aoUserIndexService = aoUserIndexService;
        this.userRepository = userRepository;
    }

    @Override
    public void indexAll() {
        // Deleting first means the index is empty until the rebuild below finishes.
        aoUserIndexService.deleteAll();
        ServiceOutcome<UsersMembershipDocs> usersMembershipDocsSO = membershipIndexingService.getInfoFromAllMemberships();
        Collection<TempoUser> users = userRepository.getAllUsers();
        UsersMembershipDocs usersMembershipDocs = null;
        // If the outcome is invalid, usersMembershipDocs stays null and only the
        // membership-independent rows are written.
        if (usersMembershipDocsSO.isValid()) {
            usersMembershipDocs = usersMembershipDocsSO.getReturnedValue();
        }

        Map<String, TempoUser> usersMap  = Maps.newHashMap();
        for (TempoUser user : users) {
            // skip add-on users and inactive users
            if (!UserKeyConstants.ADDON_USER_KEYS.contains(user.getKey()) && user.isActive()) {
                usersMap.put(user.getKey(), user);
                aoUserIndexService.createRow(UserIndexRow.createIndexRow(user, null));
            }
        }

        if (usersMembershipDocs != null) {
            for (SingleMembershipDoc membershipDoc : usersMembershipDocs.getAllDocs()) {
                // A doc whose user was filtered out above, such as an inactive user, triggers a
                // fresh lookup, so that user's membership rows are still written without a base
                // row.
                TempoUser user = usersMap.get(membershipDoc.getUserKey());
                if (user == null) {
                    user = userRepository.getUserByKeyEvenWhenUnknown(membershipDoc.getUserKey());
                }
                aoUserIndexService.createRow(UserIndexRow.createIndexRow(user, membershipDoc));
            }
        }
    }

    @Override
    public void updateIndexOnUserUpdate(TempoUser user) {
        aoUserIndexService.updateRowsOnUserUpdate(user);
    }

    @Override
    public void updateIndexOnUserUpdate(String userKey, String displayName, String email) {
        aoUserIndexService.updateRowsOnUserUpdate(userKey, displayName, email);
    }

    @Override
    public void updateIndexOnUserDelete(String userKey) {
        // Remove the user's rows from the index on deletion
        aoUserIndexService.deleteRows(userKey);
    }

    @Override
    public void updateIndexOnUserCreated(TempoUser user) {
        // Fails fast instead of creating a row with no key.
        if (user == null) {
            throw new IllegalArgumentException("Update user index on user created received null user input.");
        }
        // Built by hand rather than with createIndexRow. It forces the user active and gives an
        // unbounded date range.
        UserIndexRow row = UserIndexRow.Builder.aUserIndexRow()
                .withUserKey(user.getKey())
                .withUserName(user.getUsername())
                .withDisplayName(user.getDisplayName())
                .withEmail(user.getEmail())
                .withDateRange(LocalDateRange.unbounded())
                .withIsActive(true)

                // dummy role doc details, guarantee row insert
                .withUniqueKey(UserIndexRow.DEFAULT_USERINDEX_PREFIX + user.getKey())

                .build();
        aoUserIndexService.createRow(row);
    }

    @Override
    public void updateIndexOnMembershipChange(Map<String, SingleMembershipDoc> docMap) {
        Iterator<Map.Entry<String, SingleMembershipDoc>> it = docMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, SingleMembershipDoc> pair = it.next();
            SingleMembershipDoc membershipDoc = pair.getValue();

            // A null doc is treated like DELETE, and the row is removed by its map key.
            if(membershipDoc == null || membershipDoc.getAction() == SingleMembershipDoc.ActionType.DELETE) {
                // Delete row on action type DELETE.
                aoUserIndexService.deleteRow(pair.getKey());
            } else {
                // Change membership on action type INSERT/UPDATE.
                if(!pair.getKey().equals(membershipDoc.getUniqueKey())) {
                    // Entries already handled stay applied and removed; the rest are left in the
                    // map.
                    logger.warn("Update index failed due to: Mismatch in update index info. A manual re-index is recommended.");
                    return;
                }

                TempoUser user = userRepository.getUserByKeyEvenWhenUnknown(membershipDoc.getUserKey());
                aoUserIndexService.updateRow(UserIndexRow.createIndexRow(user, membershipDoc));
            }
            // Removal goes through the iterator, which avoids a ConcurrentModificationException
            // while looping.
            it.remove();
        }
    }

    @Override
    public void updateIndexOnTeamRoleNameChange(String newName, String oldName) {
        // A blank name on either side makes this a no-op rather than renaming to or from a blank
        // value.
        if(StringUtils.isBlank(newName) || StringUtils.isBlank(oldName)) {
            return;
        }
        aoUserIndexService.updateRowsOnRoleNameChange(newName, oldName);
    }

    @Override
    public void updateIndexOnUserReActivated(TempoUser user) {
        if(user == null) {
            throw new IllegalArgumentException("User cannot be null.");
        }
        aoUserIndexService.createRow(UserIndexRow.createIndexRow(user, null)); // We want to record a membership independent version in case they aren't assigned to any memberships.

        // If get() yields null, only the membership-independent row written above remains.
        UsersMembershipDocs userMembershipDocs = membershipIndexingService.getMembershipInfoForSingleUser(user.getKey()).get();
        if(userMembershipDocs != null) {
            for (SingleMembershipDoc membershipDoc : userMembershipDocs.getAllDocs()) {
                aoUserIndexService.createRow(UserIndexRow.createIndexRow(user, membershipDoc));
            }
        }
    }

    @Override
    public void updateIndexOnGroupChange(String groupName) {
        // An invalid outcome changes nothing.
        ServiceOutcome<UsersMembershipDocs> serviceOutcome = membershipIndexingService.getMembershipInfoForGroup(groupName);
        if(serviceOutcome.isValid()) {
            UsersMembershipDocs usersMembershipDocs = serviceOutcome.getReturnedValue();
            for (SingleMembershipDoc singleMembershipDoc : usersMembershipDocs.getAllDocs()) {

                TempoUser user = userRepository.getUserByKeyEvenWhenUnknown(singleMembershipDoc.getUserKey());
                // Stops the whole loop; rows updated for earlier docs stay changed.
                if(user == null) {
                    logger.error("Update index failed due to: Not able to get user. A manual re-index is recommended.");
                    return;
                }

                // Update each row with membership doc.
                aoUserIndexService.updateRow(UserIndexRow.createIndexRow(user, singleMembershipDoc));
            }
        }
    }

    @Override
    public void reindexTeam(int teamId) {
        // Team rows are deleted before the new docs are fetched, so an invalid outcome leaves the
        // team with no rows.
        aoUserIndexService.deleteTeamRows(teamId);

        ServiceOutcome<UsersMembershipDocs> membershipDocs = membershipIndexingService.getMembershipInfoForTeam(teamId);
        if (membershipDocs.isValid()) {
            for (SingleMembershipDoc membershipDoc : membershipDocs.get().getAllDocs()) {
                // A missing user throws NullPointerException and ends the loop; rows created for
                // earlier docs remain.
                aoUserIndexService.createRow(UserIndexRow.createIndexRow(Objects.requireNonNull(userRepository.getUserByKeyEvenWhenUnknown(membershipDoc.getUserKey())), membershipDoc));
            }
        }
    }
}
