/*
 * Carries the user fields sent by the v2 team endpoints: name, key and display name as attributes,
 * plus a map of avatar URIs. The constructor copies them from a TempoUser and leaves every field
 * at its default when the user is null, and the getters expose them to serialization and to
 * subclasses.
 */
package com.pridedor.team.rest.v2;

import com.pridedor.platform.api.user.TempoUser;

import java.net.URI;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class UserBean {

    @XmlAttribute
    private String name;
    @XmlAttribute
    private String key;
    @XmlAttribute(name = "displayname")
    private String displayName;
    @XmlElement
    private Map<String, URI> avatar;
    @XmlAttribute
    private boolean jiraUser;

    private UserBean() {
    }

    public UserBean(final TempoUser user, final Map<String, URI> avatar) {
        if (user != null) {
            this.name = user.getUsername();
            this.key = user.getKey();
            this.displayName = user.getDisplayName();
            // jiraUser is set from the user's active flag.
            this.jiraUser = user.isActive();
            this.avatar = avatar;
        }
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Map<String, URI> getAvatar() {
        return avatar;
    }

    public boolean isJiraUser() {
        return jiraUser;
    }
}
