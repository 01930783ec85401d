// Stand-in for the host's directory events (Jira is not available here): a user was deleted.
package com.atlassian.crowd.event.user;

public class UserDeletedEvent {
    private final String username;

    public UserDeletedEvent(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
