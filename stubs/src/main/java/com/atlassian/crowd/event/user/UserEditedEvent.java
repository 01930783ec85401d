// Stand-in for the host's directory events (Jira is not available here): a user was edited
// (display name, e-mail, active); the event carries the user as edited.
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.model.user.User;

public class UserEditedEvent {
    private final User user;

    public UserEditedEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
