/*
 * Serializes a user as name, key, display name and an avatar map from string keys to URIs. All
 * four are annotated fields, so they are written even though only getKey is exposed. The
 * constructor reads the three strings straight from a non-null TempoUser.
 */
package com.pridedor.team.service.visibility.rest;

import com.pridedor.platform.api.user.TempoUser;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlAttribute;

public class UserBean {
    @XmlAttribute
    private String name;

    @XmlAttribute
    private String key;

    @XmlAttribute
    private String displayName;

    @XmlAttribute
    private Map<String, URI> avatar;

    public UserBean() {
    }

    public String getKey() {
        return key;
    }

    public UserBean(@Nonnull TempoUser user, Map<String, URI> avatar) {
        this.name = user.getUsername();
        this.key = user.getKey();
        this.displayName = user.getDisplayName();
        this.avatar = avatar;
    }
}
