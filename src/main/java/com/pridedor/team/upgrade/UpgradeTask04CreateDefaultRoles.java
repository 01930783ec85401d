/*
 * Upgrade task that makes sure a fixed set of seven default team roles exists. Each role is passed
 * by name and message key to the shared createRoleIfNonExistent of UpgradeTeams, together with the
 * injected TeamAOService.
 */
package com.pridedor.team.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.message.Message;
import com.pridedor.team.ao.TeamAOService;

import java.util.Collection;

public class UpgradeTask04CreateDefaultRoles extends UpgradeTeams {

    private final TeamAOService teamAOService;

    public UpgradeTask04CreateDefaultRoles(
            TeamAOService teamAOService,
            ActiveObjects ao
    ) {
        super(ao);
        this.teamAOService = teamAOService;
    }


    @Override
    protected int getMinorBuildNumber() {
        return 4;
    }

    @Override
    public String getShortDescription() {
        return "Create default Team roles for Teams 2.0";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        logNotification();
        // count adds up the value each call returns, and the log reports that total as the number
        // of roles created.
        int count = 0;
        count += createRoleIfNonExistent("Member", "tempo-teams.role.member");
        count += createRoleIfNonExistent("Product Owner", "tempo-teams.role.product.owner");
        count += createRoleIfNonExistent("Scrum Master", "tempo-teams.role.scrum.master");
        count += createRoleIfNonExistent("Developer", "tempo-teams.role.developer");
        count += createRoleIfNonExistent("Designer", "tempo-teams.role.designer");
        count += createRoleIfNonExistent("Tester", "tempo-teams.role.tester");
        count += createRoleIfNonExistent("Technical Writer", "tempo-teams.role.technical.writer");
        log.info("Finished creating default Team roles, created " + count + " roles in db.");
        return null;
    }

    /**
     * Supplies this task's TeamAOService so each call in doUpgrade only names the role and its
     * message key.
     */
    private int createRoleIfNonExistent(String name, String i18nKey) {
        return super.createRoleIfNonExistent(name, i18nKey, teamAOService);
    }
}
