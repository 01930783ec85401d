/*
 * Ensures three non-editable permission groups exist, deletes every permission row of the lead and
 * member groups, then writes fresh rows for each team. Each team gets one lead-group row per
 * permission in TEAM_LEAD_PERMISSIONS and one member-group row per permission in
 * TEAM_MEMBER_PERMISSIONS, seven plus one. With three teams that is 24 rows. Deleting before
 * inserting lets the task run again without duplicating rows. Group creation, the delete and each
 * team's inserts each run in their own transaction.
 */
package com.pridedor.team.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.atlassian.sal.api.message.Message;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.pridedor.pgp.TempoPermission;
import com.pridedor.pgp.querydsl.QPermissionGroup;
import com.pridedor.pgp.querydsl.QPermissionGroupPermission;
import com.pridedor.platform.api.time.SystemTime;
import com.pridedor.team.ao.TeamEntity;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import net.java.ao.Query;

/**
 * Grants default permissions to the implicit permission groups.
 */
public class UpgradeTask13DefaultPermissionGroupPermissions extends UpgradeTeams {

    /**
     * Seven permissions granted to the lead group on every team.
     */
    private final static Set<TempoPermission> TEAM_LEAD_PERMISSIONS = ImmutableSet.of(
        TempoPermission.TEAM_MANAGE,
        TempoPermission.PLAN_VIEW,
        TempoPermission.PLAN_APPROVE,
        TempoPermission.PLAN_MANAGE,
        TempoPermission.WORKLOG_VIEW,
        TempoPermission.WORKLOG_MANAGE,
        TempoPermission.WORKLOG_APPROVE
    );

    private final static Set<TempoPermission> TEAM_MEMBER_PERMISSIONS = ImmutableSet.of(
        // Members only get the view permission, and only on plans
        TempoPermission.PLAN_VIEW
    );

    private final DatabaseAccessor databaseAccessor;
    private final SystemTime systemTime;

    protected UpgradeTask13DefaultPermissionGroupPermissions(ActiveObjects ao,
                                                             DatabaseAccessor databaseAccessor,
                                                             SystemTime systemTime) {
        super(ao);
        this.databaseAccessor = databaseAccessor;
        this.systemTime = systemTime;
    }

    @Override
    protected int getMinorBuildNumber() {
        return 13;
    }

    @Override
    public String getShortDescription() {
        return "Grant permissions to implicit permission groups";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        grantDefaultPermissions();
        return null;
    }

    private void grantDefaultPermissions() {
        // Group ids are resolved before anything is deleted, because both the delete and the
        // inserts are keyed by them.
        int teamLeadGroupId = findOrCreatePermissionGroup("team.lead");
        int teamMemberGroupId = findOrCreatePermissionGroup("team.member");
        // team.admin is only ensured to exist; it is not granted any permission rows here
        findOrCreatePermissionGroup("team.admin");

        // Remove all existing permissions of the lead and member groups before inserting them again
        removeExistingPermissions(teamLeadGroupId, teamMemberGroupId);

        // The delete above has already committed in its own transaction. A team whose inserts fail
        // is therefore left with no lead or member rows until the task runs again, which is why
        // the error below asks for a re-run.
        List<Integer> allTeamIds = getTeamIds();
        for (Integer teamId : allTeamIds) {
            try {
                log.info("Creating PGP permission groups for team: " + teamId);
                setPermissionsForTeam(teamId, teamLeadGroupId, teamMemberGroupId);
            } catch (Exception e) {
                log.error("Unable to grant default permissions to permission groups for team: " + teamId
                    + ". This upgrade task must be re-run: " + e.getMessage());
            }
        }
    }

    private void setPermissionsForTeam(int teamId, int teamLeadGroupId, int teamMemberGroupId) {
        // Each team runs in its own transaction, so a failure undoes only
        // the insertions for that team
        databaseAccessor.runInTransaction(connection -> {
            // Read once per team, so all eight of that team's rows share the same UPDATED_AT.
            Date now = systemTime.currentSystemTime().toDate();

            // Insert team lead entries
            insertPermissions(connection, teamId, teamLeadGroupId, TEAM_LEAD_PERMISSIONS, now);

            // Insert team member entries
            insertPermissions(connection, teamId, teamMemberGroupId, TEAM_MEMBER_PERMISSIONS, now);

            return null;
        });
    }

    /**
     * Matches on name and EDITABLE false only, so an editable group with the same name is never
     * reused; a new non-editable group is created alongside it. Returns either the existing id or
     * the generated key of the inserted row.
     */
    private int findOrCreatePermissionGroup(String permissionGroupName) {
        return databaseAccessor.runInTransaction(connection -> {
            Integer permissionGroupId = connection.select(QPermissionGroup.PGP_GROUP.ID)
                .from(QPermissionGroup.PGP_GROUP)
                .where(QPermissionGroup.PGP_GROUP.NAME.eq(permissionGroupName),
                            QPermissionGroup.PGP_GROUP.EDITABLE.isFalse())
                .fetchOne();

            if (permissionGroupId != null) {
                log.info("Default permission group '" + permissionGroupName + "' exists already");
                // We're using a default group that currently exists
                return permissionGroupId;
            }

            log.info("Creating default permission group '" + permissionGroupName + "'");
            return connection.insert(QPermissionGroup.PGP_GROUP)
                .set(QPermissionGroup.PGP_GROUP.NAME, permissionGroupName)
                .set(QPermissionGroup.PGP_GROUP.EDITABLE, false)
                .executeWithKey(QPermissionGroup.PGP_GROUP.ID);
        });
    }

    private void removeExistingPermissions(Integer... permissionGroupIds) {
        // Deletes these groups' rows for all teams at once, not team by team.
        databaseAccessor.runInTransaction(connection -> connection
            .delete(QPermissionGroupPermission.PGP_PERMISSION)
            .where(QPermissionGroupPermission.PGP_PERMISSION.PERMISSION_GROUP_ID.in(permissionGroupIds))
            .execute());
    }

    private void insertPermissions(DatabaseConnection connection, int teamId, int permissionGroupId,
                                   Set<TempoPermission> permissions, Date now) {
        // Each permission is stored by its permission key, together with team, group and
        // timestamp, using one insert statement per permission.
        for (TempoPermission permission : permissions) {
            connection.insert(QPermissionGroupPermission.PGP_PERMISSION)
                .set(QPermissionGroupPermission.PGP_PERMISSION.TEAM_ID, teamId)
                .set(QPermissionGroupPermission.PGP_PERMISSION.KEY, permission.getPermissionKey())
                .set(QPermissionGroupPermission.PGP_PERMISSION.UPDATED_AT, now)
                .set(QPermissionGroupPermission.PGP_PERMISSION.PERMISSION_GROUP_ID, permissionGroupId)
                .execute();
        }
    }

    private List<Integer> getTeamIds() {
        final List<Integer> result = Lists.newArrayList();
        // Selects only the ID column and collects ids through the callback, so the list is
        // complete once stream returns.
        ao.stream(TeamEntity.class,
            Query.select(TeamEntity.TeamColumns.ID.name()),
            entity -> result.add(entity.getID()));
        return result;
    }
}
