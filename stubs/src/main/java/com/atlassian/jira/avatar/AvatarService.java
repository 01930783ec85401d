// Stand-in for the host's avatar service (Jira is not available here): every user has the default
// avatar, served by the host under /secure/useravatar.
package com.atlassian.jira.avatar;

import com.atlassian.jira.user.ApplicationUser;

import java.net.URI;

public class AvatarService {
    public URI getAvatarURL(ApplicationUser remoteUser, ApplicationUser avatarUser, Avatar.Size size) {
        String owner = avatarUser == null ? "" : "&ownerId=" + avatarUser.getKey();
        return URI.create("/secure/useravatar?size=" + size.name().toLowerCase() + owner);
    }
}
