// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraServiceContext {
    ApplicationUser getLoggedInApplicationUser();
}
