/*
 * Serialised through JAXB as three attributes: id, name and whether the role is the default.
 */
package com.pridedor.team.rest.v2;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * REST view of the role of a membership.
 */
public class TeamRole {
    @XmlAttribute
    int id;
    @XmlAttribute
    String name;
    /**
     * The attribute is named "default" here because default is a Java keyword and cannot be a
     * field name.
     */
    @XmlAttribute(name = "default")
    boolean isDefault;

    public TeamRole(int id, String name, boolean isDefault) {
        this.id = id;
        this.name = name;
        this.isDefault = isDefault;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefault() {
        return isDefault;
    }
}
