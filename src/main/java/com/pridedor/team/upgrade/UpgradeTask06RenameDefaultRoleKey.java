/*
 * Renames the i18n keys of stored team roles from the "tempo.teams." prefix to "tempo-teams."; the
 * task's minor build number is 6. doUpgrade loads the matching role entities through
 * ActiveObjects, rewrites each key and saves each entity one at a time.
 */
package com.pridedor.team.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.message.Message;
import com.pridedor.team.ao.v2.role.TeamRoleEntity;

import java.util.Collection;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

public class UpgradeTask06RenameDefaultRoleKey extends UpgradeTeams {
    protected UpgradeTask06RenameDefaultRoleKey(ActiveObjects ao) {
        super(ao);
    }

    @Override
    protected int getMinorBuildNumber() {
        return 6;
    }

    @Override
    public String getShortDescription() {
        return "Rename default Team Role Key";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        logNotification();

        // In this LIKE pattern the dots are literal and % matches any remainder, so only keys
        // starting with "tempo.teams." are loaded.
        TeamRoleEntity[] roles = ao.find(TeamRoleEntity.class, Query.select().where("I18N_KEY LIKE ?", "tempo.teams.%"));
        for (TeamRoleEntity role : roles) {
            String oldKey = role.getI18nKey();
            // replace swaps every occurrence, so "tempo.teams.role.member" becomes
            // "tempo-teams.role.member". A second run finds nothing, because renamed keys no
            // longer match the query.
            String newKey = StringUtils.replace(oldKey, "tempo.teams.", "tempo-teams.");
            log.info("Renaming role key: " + oldKey + " to " + newKey + " in db");
            role.setI18nKey(newKey);
            // Without save the setter only changes the entity in memory.
            role.save();
        }
        log.info("Finished renaming roles");
        return null;
    }
}
