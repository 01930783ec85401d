/*
 * Describes one team permission for JSON/XML output. The constructor copies key, team id, name,
 * description and weight from a TeamPermission. The groups and user beans holding it are attached
 * afterwards through the setters. The getters for those two collections never return null.
 */
package com.pridedor.team.rest.v2.permission;

import com.google.common.collect.Lists;
import com.pridedor.team.api.permission.TeamPermission;
import com.pridedor.team.rest.v2.UserBean;

import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement (name = "teampermission")
@SuppressWarnings("FieldCanBeLocal")
public class TeamPermissionBean {
    // Bound under the name id but read through getKey; it holds the permission's key.
    @XmlAttribute
    private String id;
    @XmlAttribute
    private int teamId;
    @XmlAttribute
    private String name;
    @XmlAttribute
    private String description;
    @XmlAttribute
    private int weight;

    @XmlElement
    private Collection<String> groups;
    @XmlElement
    private Collection<UserBean> users;

    @SuppressWarnings("unused")
    private TeamPermissionBean() {
    }

    public TeamPermissionBean(TeamPermission teamPermission) {
        this.id = teamPermission.getKey();
        this.teamId = teamPermission.getTeamId();
        this.name = teamPermission.getName();
        this.description = teamPermission.getDescription();
        this.weight = teamPermission.getWeight();
    }

    public String getKey() {
        return id;
    }

    public int getTeamId() {
        return teamId;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getWeight() {
        return weight;
    }

    public Collection<String> getGroups() {
        // Until setGroups receives a non-null value, each call returns a fresh empty list, so
        // anything added to it is not kept on the bean.
        if (groups == null) {
            return Lists.newArrayList();
        }
        return groups;
    }

    public Collection<UserBean> getUsers() {
        // Same rule as getGroups: additions to the returned empty list are lost until setUsers
        // stores a real collection.
        if (users == null) {
            return Lists.newArrayList();
        }
        return users;
    }

    public void setGroups(final Collection<String> groups) {
        this.groups = groups;
    }

    public void setUsers(final Collection<UserBean> users) {
        this.users = users;
    }
}
