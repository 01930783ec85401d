/*
 * Request body for the explicit visibility PUT, carrying user and group identifiers as strings.
 * Either collection is null when its field is omitted, and the resource replaces a null collection
 * with an empty one before it calls the service.
 */
package com.pridedor.team.service.visibility.rest;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;

public class ExplicitVisibilityInputBean {

    @XmlElement
    private Collection<String> users;

    @XmlElement
    private Collection<String> groups;

    public ExplicitVisibilityInputBean() {
    }

    public ExplicitVisibilityInputBean(Collection<String> users, Collection<String> groups) {
        this.users = users;
        this.groups = groups;
    }

    public Collection<String> getUsers() {
        return users;
    }

    public Collection<String> getGroups() {
        return groups;
    }
}
