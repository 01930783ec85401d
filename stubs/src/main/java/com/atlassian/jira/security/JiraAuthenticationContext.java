// Stand-in for the host's authentication context (Jira is not available here): holds the user of
// the current request, set by the stand-in's HTTP server after HTTP Basic authentication.
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

import java.util.Locale;

public class JiraAuthenticationContext {
    private final ThreadLocal<ApplicationUser> loggedInUser = new ThreadLocal<>();
    private final I18nHelper i18nHelper;

    public JiraAuthenticationContext(I18nHelper i18nHelper) {
        this.i18nHelper = i18nHelper;
    }

    public ApplicationUser getLoggedInUser() {
        return loggedInUser.get();
    }

    public void setLoggedInUser(ApplicationUser user) {
        if (user == null) {
            loggedInUser.remove();
        } else {
            loggedInUser.set(user);
        }
    }

    public ApplicationUser getUser() {
        return getLoggedInUser();
    }

    public I18nHelper getI18nHelper() {
        return i18nHelper;
    }

    public Locale getLocale() {
        return Locale.ENGLISH;
    }
}
