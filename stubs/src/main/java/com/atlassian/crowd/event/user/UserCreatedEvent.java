// Stand-in for the host's directory events (Jira is not available here): a user was created.
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.model.user.User;

public class UserCreatedEvent {
    private final User user;

    public UserCreatedEvent(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
