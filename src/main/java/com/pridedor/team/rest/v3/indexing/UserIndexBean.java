/*
 * JAXB bean for one user from the index. The name, display name, key and active flag are fixed
 * when it is built. The role names and the avatar can be set afterwards, so a caller can fill them
 * after building the bean; the avatar stays null unless setAvatar is called.
 */
package com.pridedor.team.rest.v3.indexing;

import java.net.URI;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A user found in the user index, with the names of the team roles the user holds in the teams
 * searched.
 */
public class UserIndexBean {
    @XmlAttribute
    private final String name;
    @XmlAttribute
    private final String displayName;
    @XmlAttribute
    private final String key;
    @XmlAttribute
    private final boolean active;
    /**
     * Replaced as a whole by setRoleNames; the set passed in is stored as given.
     */
    @XmlElement
    private Set<String> roleNames;
    /**
     * Set only through setAvatar; it is null until then.
     */
    @XmlAttribute
    private URI avatar;

    public UserIndexBean(String name, String displayName, String key, boolean active, Set<String> roleNames) {
        this.name = name;
        this.displayName = displayName;
        this.key = key;
        this.active = active;
        this.roleNames = roleNames;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getKey() {
        return key;
    }

    public void setRoleNames(Set<String> roleNames) {
        this.roleNames = roleNames;
    }

    public void setAvatar(URI avatar) {
        this.avatar = avatar;
    }
}
