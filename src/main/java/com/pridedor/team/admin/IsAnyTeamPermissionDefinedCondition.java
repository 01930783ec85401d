/*
 * Web-fragment condition that shows its item only while at least one team permission module
 * descriptor is enabled in the plugin framework. The user and helper arguments play no part.
 */
package com.pridedor.team.admin;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.PluginAccessor;
import com.pridedor.team.service.permission.TeamPermissionHandlerModuleDescriptor;

public class IsAnyTeamPermissionDefinedCondition extends AbstractWebCondition {
    private final PluginAccessor pluginAccessor;

    public IsAnyTeamPermissionDefinedCondition(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper) {
        // The count is read again on every display check, so it follows modules being enabled or
        // disabled at runtime.
        return pluginAccessor.getEnabledModuleDescriptorsByClass(TeamPermissionHandlerModuleDescriptor.class).size() > 0;
    }
}
