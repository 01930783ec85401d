/*
 * Response body of the explicit visibility PUT, listing the users and groups that the service
 * reports after the update. The private no-arg constructor is there only for the binding
 * framework; callers use the two-argument constructor.
 */
package com.pridedor.team.service.visibility.rest;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;

public class ExplicitVisibilityOutputBean {

    @XmlElement
    private Collection<UserBean> users;

    @XmlElement
    private Collection<GroupBean> groups;

    private ExplicitVisibilityOutputBean() {
    }

    public ExplicitVisibilityOutputBean(Collection<UserBean> users, Collection<GroupBean> groups) {
        this.users = users;
        this.groups = groups;
    }

    public Collection<UserBean> getUsers() {
        return users;
    }

    public Collection<GroupBean> getGroups() {
        return groups;
    }
}
