/*
 * Moves the old "tempo.teams.manage" permission to the global permission key
 * "GLOBAL_TEMPO_TEAM_ADMINISTRATOR"; the task's minor build number is 10. doUpgrade logs a
 * notification and hands the migration to TempoPermissionMigrateManager.
 */
package com.pridedor.team.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.message.Message;
import com.pridedor.core.permission.migrate.TempoPermissionMigrateManager;

import java.util.Collection;

public class UpgradeTask10MigrateTempoTeamManagerToGlobalPermission extends UpgradeTeams {

    private final TempoPermissionMigrateManager tempoPermissionMigrateManager;

    public UpgradeTask10MigrateTempoTeamManagerToGlobalPermission(
            TempoPermissionMigrateManager tempoPermissionMigrateManager, ActiveObjects ao) {
        super(ao);
        this.tempoPermissionMigrateManager = tempoPermissionMigrateManager;
    }

    @Override
    protected int getMinorBuildNumber() {
        return 10;
    }

    @Override
    public String getShortDescription() {
        return "Migrate Tempo Team Manager to custom pluggable JIRA permissions";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        logNotification();

        migrateGlobalPermissionsToJIRA();

        return null;
    }

    /**
     * Both keys are fixed here: the first names the permission to migrate, and the second names
     * the global permission that receives it.
     */
    private void migrateGlobalPermissionsToJIRA() {
        String permissionKeyToMigrate = "tempo.teams.manage";
        String newGlobalPermission = "GLOBAL_TEMPO_TEAM_ADMINISTRATOR";

        // The third argument is passed as true; what it controls is decided inside
        // migrateTempoPermissionToGlobalPermission.
        tempoPermissionMigrateManager
                .migrateTempoPermissionToGlobalPermission(permissionKeyToMigrate, newGlobalPermission, true);
    }
}
