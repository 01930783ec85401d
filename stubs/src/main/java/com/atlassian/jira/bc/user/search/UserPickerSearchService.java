// Stand-in for the host's user picker search (Jira is not available here): active users whose
// user name, display name or email starts with the query, or has a word that does (any case).
// Searching needs the Browse Users global permission (USER_PICKER), as in the host.
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UserPickerSearchService {
    private final UserManager userManager;
    private final ApplicationProperties applicationProperties;
    private final GlobalPermissionManager globalPermissionManager;

    public UserPickerSearchService(UserManager userManager, ApplicationProperties applicationProperties, GlobalPermissionManager globalPermissionManager) {
        this.userManager = userManager;
        this.applicationProperties = applicationProperties;
        this.globalPermissionManager = globalPermissionManager;
    }

    public boolean canPerformAjaxSearch(JiraServiceContext context) {
        return globalPermissionManager.hasPermission(GlobalPermissionKey.of("USER_PICKER"), context.getLoggedInApplicationUser());
    }

    public boolean canShowEmailAddresses(JiraServiceContext context) {
        return "show".equals(applicationProperties.getDefaultBackedString("jira.option.emailvisible"));
    }

    public List<ApplicationUser> findUsers(JiraServiceContext context, String query) {
        String prefix = query.trim().toLowerCase(Locale.ROOT);
        return userManager.getAllUsers().stream()
                .filter(ApplicationUser::isActive)
                .filter(user -> Stream.of(user.getUsername(), user.getDisplayName(), user.getEmailAddress())
                        .filter(text -> text != null)
                        .flatMap(text -> Stream.concat(Stream.of(text), Stream.of(text.split("[\\s@.]+"))))
                        .anyMatch(word -> word.toLowerCase(Locale.ROOT).startsWith(prefix)))
                .sorted(Comparator.comparing(ApplicationUser::getDisplayName))
                .collect(Collectors.toList());
    }
}
