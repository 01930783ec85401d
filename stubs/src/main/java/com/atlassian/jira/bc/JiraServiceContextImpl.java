// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

public class JiraServiceContextImpl implements JiraServiceContext {
    private final ApplicationUser user;

    public JiraServiceContextImpl(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getLoggedInApplicationUser() {
        return user;
    }
}
