/*
 * Returns a user's avatar URLs as a new map that keeps the service's order, so a caller can change
 * it without touching the service's map.
 */
package com.pridedor.team.service;

import com.google.common.collect.Maps;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAvatarService;

import java.net.URI;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamsAvatarManager {

    private final UserAvatarService userAvatarService;

    @Autowired
    public TeamsAvatarManager(UserAvatarService userAvatarService) {
        this.userAvatarService = userAvatarService;
    }

    public Map<String, URI> getAvatarMap(TempoUser user) {
        Map<String, URI> avatarMap = Maps.newLinkedHashMap();
        avatarMap.putAll(userAvatarService.getAvatarURLs(user));
        return avatarMap;
    }
}
