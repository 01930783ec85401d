// Stand-in for the host's web action base (Jira is not available here): the user of the request,
// the service context, global permissions and texts from the i18n helper; commands ("!default"
// runs doDefault) and results are webwork's.
package com.atlassian.jira.web.action;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import webwork.action.ActionSupport;
import webwork.action.CommandDriven;

public class JiraWebActionSupport extends ActionSupport implements CommandDriven {
    private final JiraAuthenticationContext authenticationContext = ComponentAccessor.getComponent(JiraAuthenticationContext.class);

    public ApplicationUser getLoggedInUser() {
        return authenticationContext.getLoggedInUser();
    }

    public JiraServiceContext getJiraServiceContext() {
        return new JiraServiceContextImpl(getLoggedInUser());
    }

    public boolean hasPermission(int permissionsId) {
        return ComponentAccessor.getComponent(GlobalPermissionManager.class)
                .hasPermission(GlobalPermissionKey.of(Permissions.getShortName(permissionsId)), getLoggedInUser());
    }

    public I18nHelper getI18nHelper() {
        return authenticationContext.getI18nHelper();
    }

    @Override
    public String getText(String key) {
        return getI18nHelper().getText(key);
    }
}
