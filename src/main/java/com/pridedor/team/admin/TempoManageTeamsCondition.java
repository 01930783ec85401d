/*
 * Web-fragment condition that shows its item only when the given user holds the global team
 * administrator permission. The Jira user is converted to the platform user type before the
 * permission manager checks it.
 */
package com.pridedor.team.admin;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.platform.jira.user.JiraUserUtils;

public class TempoManageTeamsCondition extends AbstractWebCondition {
    private final TempoPermissionManager tempoPermissionManager;

    public TempoManageTeamsCondition(TempoPermissionManager tempoPermissionManager) {
        this.tempoPermissionManager = tempoPermissionManager;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
        // The permission is named by a literal string key, which must match the key the permission
        // manager knows.
        return this.tempoPermissionManager.hasUserGlobalPermission("GLOBAL_TEMPO_TEAM_ADMINISTRATOR", JiraUserUtils.toTempoUser(user));
    }
}
