package com.pridedor.platform.api.user;

import java.net.URI;
import java.util.Map;

/**
 * Avatar addresses of a user, by size name ("16x16", "48x48", ...).
 */
public interface UserAvatarService {
    Map<String, URI> getAvatarURLs(TempoUser user);

    URI getAvatarUrlNoPermCheck(TempoUser user);
}
