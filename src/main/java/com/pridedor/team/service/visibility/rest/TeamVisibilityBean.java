/*
 * Response body of the visibility GET. The team's public flag is an attribute, and the explicitly
 * granted users and groups are elements. Instances are built only through the three-argument
 * constructor; the private no-arg constructor exists for the binding framework.
 */
package com.pridedor.team.service.visibility.rest;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class TeamVisibilityBean {

    @XmlAttribute
    private Boolean isPublic;

    @XmlElement
    private Collection<UserBean> users;

    @XmlElement
    private Collection<GroupBean> groups;


    private TeamVisibilityBean() {
    }

    public TeamVisibilityBean(Boolean isPublic, Collection<UserBean> users, Collection<GroupBean> groups) {
        this.isPublic = isPublic;
        this.users = users;
        this.groups = groups;
    }

    public Boolean getIsPublic() {
        return isPublic;
    }

    public Collection<UserBean> getUsers() {
        return users;
    }

    public Collection<GroupBean> getGroups() {
        return groups;
    }
}
