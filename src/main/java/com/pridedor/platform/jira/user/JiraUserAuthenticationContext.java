/*
 * Reads the logged-in user from the host's authentication context on every call and converts it
 * with JiraUserUtils.toTempoUser; the Optional form wraps that same result.
 */
package com.pridedor.platform.jira.user;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.google.common.base.Optional;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;

import org.springframework.stereotype.Component;

/**
 * The user of the current request, from the host's authentication context.
 */
@Component
public class JiraUserAuthenticationContext implements UserAuthenticationContext {
    private final JiraAuthenticationContext authenticationContext;

    public JiraUserAuthenticationContext(JiraAuthenticationContext authenticationContext) {
        this.authenticationContext = authenticationContext;
    }

    @Override
    public TempoUser getAuthenticatedUser() {
        return JiraUserUtils.toTempoUser(authenticationContext.getLoggedInUser());
    }

    @Override
    public Optional<TempoUser> findAuthenticatedUser() {
        // Guava's fromNullable makes this absent exactly when getAuthenticatedUser returns null,
        // and present otherwise.
        return Optional.fromNullable(getAuthenticatedUser());
    }
}
