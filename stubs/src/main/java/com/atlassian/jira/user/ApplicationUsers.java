// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;

import java.util.Collection;
import java.util.stream.Collectors;

public final class ApplicationUsers {
    private ApplicationUsers() {
    }

    public static ApplicationUser from(User user) {
        return user == null ? null : ComponentAccessor.getUserManager().getUserByNameEvenWhenUnknown(user.getName());
    }

    public static Collection<ApplicationUser> from(Collection<User> users) {
        return users == null ? null : users.stream().map(ApplicationUsers::from).collect(Collectors.toList());
    }

    public static Collection<User> toDirectoryUsers(Collection<ApplicationUser> users) {
        return users == null ? null : users.stream().map(user -> user == null ? null : user.getDirectoryUser()).collect(Collectors.toList());
    }

    public static String getKeyFor(ApplicationUser user) {
        return user == null ? null : user.getKey();
    }
}
