// Stand-in for the host's own user event (Jira is not available here): published when a user is
// created or changed; only the members the plug-in calls.
package com.atlassian.jira.event.user;

import com.atlassian.jira.user.ApplicationUser;

public class UserEvent {
    private final ApplicationUser user;

    public UserEvent(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getUser() {
        return user;
    }
}
