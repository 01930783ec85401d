// Stand-in for the host (Jira is not available here): a user of the in-memory user directory,
// both the application user and the directory user. Key and user name differ, as they can in the host.
package com.atlassian.jira.user;

import com.atlassian.crowd.model.user.User;

import java.util.Objects;

public class StandInUser implements ApplicationUser, User {
    private final String key;
    private final String name;
    private final String displayName;
    private final String emailAddress;
    private final boolean active;

    public StandInUser(String key, String name, String displayName, String emailAddress, boolean active) {
        this.key = key;
        this.name = name;
        this.displayName = displayName;
        this.emailAddress = emailAddress;
        this.active = active;
    }

    public String getKey() {
        return key;
    }

    public String getUsername() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public boolean isActive() {
        return active;
    }

    public User getDirectoryUser() {
        return this;
    }

    public boolean equals(Object o) {
        return o instanceof ApplicationUser && Objects.equals(key, ((ApplicationUser) o).getKey());
    }

    public int hashCode() {
        return Objects.hashCode(key);
    }

    public String toString() {
        return name + "(" + key + ")";
    }
}
