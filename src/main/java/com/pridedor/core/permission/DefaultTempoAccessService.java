/*
 * Checks product access either for the request's user or for a given user. The no-argument form
 * gets the authenticated user and passes it to the one-argument form. That form needs a non-null,
 * active user who holds at least one application role.
 */
package com.pridedor.core.permission;

import com.atlassian.jira.application.ApplicationRoleManager;
import com.pridedor.core.permission.api.TempoAccessService;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.jira.user.JiraUserUtils;

import org.springframework.stereotype.Component;

/**
 * A user has product access when active and holding application access in the host.
 */
@Component
public class DefaultTempoAccessService implements TempoAccessService {
    private final ApplicationRoleManager applicationRoleManager;
    private final UserAuthenticationContext authContext;

    public DefaultTempoAccessService(ApplicationRoleManager applicationRoleManager, UserAuthenticationContext authContext) {
        this.applicationRoleManager = applicationRoleManager;
        this.authContext = authContext;
    }

    @Override
    public boolean hasAnyTempoProductAccess() {
        return hasAnyTempoProductAccess(authContext.getAuthenticatedUser());
    }

    @Override
    public boolean hasAnyTempoProductAccess(TempoUser user) {
        // The tests run left to right, so a null or inactive user gives false before the user is
        // converted or the role manager is asked.
        return user != null && user.isActive() && applicationRoleManager.hasAnyRole(JiraUserUtils.toApplicationUser(user));
    }
}
