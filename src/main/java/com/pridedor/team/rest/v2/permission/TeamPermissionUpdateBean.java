/*
 * Request body for changing who holds a team permission: the permission key, the team id as text,
 * and arrays of group and user names.
 */
package com.pridedor.team.rest.v2.permission;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class TeamPermissionUpdateBean {
    @XmlAttribute
    private String id;

    @XmlAttribute
    private String teamId;

    @XmlElement
    private String[] groups;

    @XmlElement
    private String[] users;

    private TeamPermissionUpdateBean() {
    }

    /**
     * Sample instance built once at class load; the getters hand out its stored arrays themselves,
     * not copies.
     */
    static final TeamPermissionUpdateBean DOC_EXAMPLE;
    static {
        TeamPermissionUpdateBean teamPermissionUpdate = new TeamPermissionUpdateBean();
        teamPermissionUpdate.id = "tempo.teams.browse.team";
        teamPermissionUpdate.teamId = "4";
        String[] groups = { "jira-developers" };
        teamPermissionUpdate.groups = groups;
        String[] users = { "john", "mark" };
        teamPermissionUpdate.users = users;
        DOC_EXAMPLE = teamPermissionUpdate;
    }

    public String getKey() {
        return id;
    }

    public String[] getGroups() {
        return groups;
    }

    /**
     * Returns null when the body carried no users element, since the constructor initializes
     * nothing.
     */
    public String[] getUserNames() {
        return users;
    }
}
