/*
 * Wraps a host ApplicationUser and reads every property from it on each call, so a changed user
 * name or display name shows through. Equality and hash use only the key, so this user equals any
 * TempoUser with the same key.
 */
package com.pridedor.platform.jira.user;

import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.platform.api.user.TempoUser;

import java.util.Objects;

/**
 * A host user as a TempoUser. Users are equal when their keys are.
 */
public class JiraTempoUser implements TempoUser {
    private final ApplicationUser user;

    public JiraTempoUser(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getApplicationUser() {
        return user;
    }

    @Override
    public String getKey() {
        return user.getKey();
    }

    @Override
    public String getUsername() {
        return user.getUsername();
    }

    @Override
    public String getName() {
        return user.getName();
    }

    @Override
    public String getDisplayName() {
        return user.getDisplayName();
    }

    @Override
    public String getEmail() {
        return user.getEmailAddress();
    }

    @Override
    public boolean isActive() {
        return user.isActive();
    }

    @Override
    public boolean equals(Object o) {
        // Compares against any TempoUser implementation, and two null keys count as equal.
        return o instanceof TempoUser && Objects.equals(getKey(), ((TempoUser) o).getKey());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getKey());
    }

    @Override
    public String toString() {
        // A user named user1 with key k1 prints as user1(k1).
        return getUsername() + "(" + getKey() + ")";
    }
}
