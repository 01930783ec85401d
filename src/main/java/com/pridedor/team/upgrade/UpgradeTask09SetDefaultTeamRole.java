/*
 * Marks a team role as the default; the task's minor build number is 9. It prefers the role named
 * "Member". If there is none, it takes the first role the service returns, first creating a
 * "Member" role with key "tempo-teams.role.member" when no roles exist at all. A null result from
 * setDefaultTeamRole is logged as an error rather than thrown.
 */
package com.pridedor.team.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.message.Message;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.v2.role.TeamRoleModel;

import java.util.Collection;
import java.util.NoSuchElementException;

public class UpgradeTask09SetDefaultTeamRole extends UpgradeTeams {

    private final TeamAOService aoService;

    public UpgradeTask09SetDefaultTeamRole(TeamAOService aoService, ActiveObjects ao) {
        super(ao);
        this.aoService = aoService;
    }

    @Override
    protected int getMinorBuildNumber() {
        return 9;
    }

    @Override
    public String getShortDescription() {
        return "Mark Member as the default TeamRole";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        logNotification();

        TeamRoleModel defaultRole = aoService.getTeamRole("Member");
        if (defaultRole == null) {
            Collection<TeamRoleModel> roles = aoService.getTeamRoles();
            if (roles.isEmpty()) {
                // The role list is fetched again after creation so the new role can be picked.
                createRoleIfNonExistent("Member", "tempo-teams.role.member", aoService);
                roles = aoService.getTeamRoles();
            }
            try {
                // If the list is still empty, next throws NoSuchElementException. That exception
                // is caught, and the task ends without setting a default.
                defaultRole = roles.iterator().next();
            } catch (NoSuchElementException e) {
                log.error("Error creating a default role, could not create a role to make default.");
                return null;
            }
        }

        // Whichever role was chosen above, its id is what gets marked as default.
        TeamRoleModel updatedRole = aoService.setDefaultTeamRole(defaultRole.getId());
        if (updatedRole != null) {
            log.info("Role ID " + updatedRole.getId() + " (\"" + updatedRole.getName() + "\") was marked as default.");
        } else {
            log.error("Failed to mark Member role as default.");
        }

        return null;
    }
}
