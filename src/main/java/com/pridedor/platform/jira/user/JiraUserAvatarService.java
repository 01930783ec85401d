/*
 * Asks the host's avatar service for a user's avatar URLs: one per avatar size with the logged-in
 * user as the requesting user, or only the large one with no requesting user.
 */
package com.pridedor.platform.jira.user;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAvatarService;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Avatar addresses from the host's avatar service, by size name ("16x16" ... "48x48").
 */
@Component
public class JiraUserAvatarService implements UserAvatarService {
    private final AvatarService avatarService;
    private final JiraAuthenticationContext authenticationContext;

    public JiraUserAvatarService(AvatarService avatarService, JiraAuthenticationContext authenticationContext) {
        this.avatarService = avatarService;
        this.authenticationContext = authenticationContext;
    }

    @Override
    public Map<String, URI> getAvatarURLs(TempoUser user) {
        Map<String, URI> urls = new LinkedHashMap<>();
        // Walks the sizes in enum order, which the LinkedHashMap keeps, and keys each by its
        // pixels, so a size of 48 pixels is keyed "48x48".
        for (Avatar.Size size : Avatar.Size.values()) {
            // The logged-in user is passed as the requesting user on each size's lookup.
            urls.put(size.getPixels() + "x" + size.getPixels(),
                    avatarService.getAvatarURL(authenticationContext.getLoggedInUser(), JiraUserUtils.toApplicationUser(user), size));
        }
        return urls;
    }

    @Override
    public URI getAvatarUrlNoPermCheck(TempoUser user) {
        // Passes null as the requesting user and always asks for the LARGE size.
        return avatarService.getAvatarURL(null, JiraUserUtils.toApplicationUser(user), Avatar.Size.LARGE);
    }
}
