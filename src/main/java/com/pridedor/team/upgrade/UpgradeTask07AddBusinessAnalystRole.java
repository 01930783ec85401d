/*
 * Adds a "Business Analyst" team role with i18n key "tempo-teams.role.business.analyst"; the
 * task's minor build number is 7. The existence check and the creation are left to
 * createRoleIfNonExistent from UpgradeTeams, which is given the role service.
 */
package com.pridedor.team.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.message.Message;
import com.pridedor.team.ao.TeamAOService;

import java.util.Collection;

public class UpgradeTask07AddBusinessAnalystRole extends UpgradeTeams {

    private final TeamAOService teamAOService;

    public UpgradeTask07AddBusinessAnalystRole(TeamAOService teamAOService, ActiveObjects ao) {
        super(ao);
        this.teamAOService = teamAOService;
    }

    @Override
    protected int getMinorBuildNumber() {
        return 7;
    }

    @Override
    public String getShortDescription() {
        return "Add Business Analyst Role for Teams";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        logNotification();
        int count = 0;
        // The returned count is used only in the log line below.
        count += createRoleIfNonExistent("Business Analyst", "tempo-teams.role.business.analyst", teamAOService);
        log.info("Finished adding Business Analyst Team role, created " + count + " roles in db.");
        return null;
    }
}
