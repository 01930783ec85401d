/*
 * Converts between host ApplicationUsers and TempoUsers in both directions, and never turns null
 * into a user.
 */
package com.pridedor.platform.jira.user;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.platform.api.user.TempoUser;

/**
 * Converts between the host's users and TempoUsers; null stays null.
 */
public final class JiraUserUtils {
    private JiraUserUtils() {
    }

    public static ApplicationUser toApplicationUser(TempoUser user) {
        if (user == null) {
            return null;
        }
        // A wrapped host user is unwrapped directly; any other TempoUser is fetched again by its
        // key from the user manager that ComponentAccessor supplies.
        if (user instanceof JiraTempoUser) {
            return ((JiraTempoUser) user).getApplicationUser();
        }
        return ComponentAccessor.getUserManager().getUserByKeyEvenWhenUnknown(user.getKey());
    }

    public static TempoUser toTempoUser(ApplicationUser user) {
        return user == null ? null : new JiraTempoUser(user);
    }
}
