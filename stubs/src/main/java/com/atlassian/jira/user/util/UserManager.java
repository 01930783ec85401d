// Stand-in for the host's user manager (Jira is not available here): users in memory, seeded at
// start from the stand-in's data file. Creating or editing a user publishes the directory's event
// and the host's user event, as the host does.
package com.atlassian.jira.user.util;

import com.atlassian.crowd.event.user.UserCreatedEvent;
import com.atlassian.crowd.event.user.UserEditedEvent;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.event.user.UserEvent;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.StandInUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserManager {
    private final Map<String, ApplicationUser> usersByKey = new ConcurrentHashMap<>();
    private final Map<String, ApplicationUser> usersByName = new ConcurrentHashMap<>();
    private final EventPublisher eventPublisher;

    public UserManager(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public void addUser(StandInUser user) {
        usersByKey.put(user.getKey(), user);
        usersByName.put(user.getUsername(), user);
        eventPublisher.publish(new UserCreatedEvent(user));
        eventPublisher.publish(new UserEvent(user));
    }

    /**
     * Replaces the user of the same key and name with the edited one.
     */
    public void updateUser(StandInUser user) {
        usersByKey.put(user.getKey(), user);
        usersByName.put(user.getUsername(), user);
        eventPublisher.publish(new UserEditedEvent(user));
        eventPublisher.publish(new UserEvent(user));
    }

    public ApplicationUser getUserByKey(String key) {
        return key == null ? null : usersByKey.get(key);
    }

    public ApplicationUser getUserByName(String name) {
        return name == null ? null : usersByName.get(name);
    }

    // An unknown key gives an inactive user that carries the key as key and name, as the host does.
    public ApplicationUser getUserByKeyEvenWhenUnknown(String key) {
        ApplicationUser user = getUserByKey(key);
        return user != null || key == null ? user : new StandInUser(key, key, key, null, false);
    }

    public ApplicationUser getUserByNameEvenWhenUnknown(String name) {
        ApplicationUser user = getUserByName(name);
        return user != null || name == null ? user : new StandInUser(name, name, name, null, false);
    }

    public Collection<ApplicationUser> getAllUsers() {
        return new ArrayList<>(usersByKey.values());
    }
}
