/*
 * Looks up users through the host's UserManager and wraps each result with
 * JiraUserUtils.toTempoUser, so any lookup that finds no user gives null rather than a wrapper
 * around nothing.
 */
package com.pridedor.platform.jira.user;

import com.atlassian.jira.user.util.UserManager;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserRepository;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Users from the host's user manager.
 */
@Component
public class JiraUserRepository implements UserRepository {
    private final UserManager userManager;

    public JiraUserRepository(UserManager userManager) {
        this.userManager = userManager;
    }

    @Override
    public TempoUser getUserByKey(String userKey) {
        return JiraUserUtils.toTempoUser(userManager.getUserByKey(userKey));
    }

    @Override
    public TempoUser getUserByKeyEvenWhenUnknown(String userKey) {
        // The "even when unknown" variants pass the key or name to the host's matching lookup; the
        // host decides what comes back for a missing user, and the result is wrapped the same way.
        return JiraUserUtils.toTempoUser(userManager.getUserByKeyEvenWhenUnknown(userKey));
    }

    @Override
    public TempoUser getUserByName(String userName) {
        return JiraUserUtils.toTempoUser(userManager.getUserByName(userName));
    }

    @Override
    public TempoUser getUserByNameEvenWhenUnknown(String userName) {
        return JiraUserUtils.toTempoUser(userManager.getUserByNameEvenWhenUnknown(userName));
    }

    @Override
    public Collection<TempoUser> getAllUsers() {
        // Each host user is wrapped one by one into a list built fresh on every call.
        return userManager.getAllUsers().stream().map(JiraUserUtils::toTempoUser).collect(Collectors.toList());
    }
}
