// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

public class QueryCreationContext {
    private final ApplicationUser user;

    public QueryCreationContext(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getApplicationUser() {
        return user;
    }
}
