/*
 * Holds a team id and a permission key for a change. Only the team id can be read back, and
 * neither value is checked.
 */
package com.pridedor.team.internal.event;

/**
 * Change to teams permissions
 */
public class TeamPermissionChangeEvent {

    private Integer teamId;
    private String permissionKey;

    public TeamPermissionChangeEvent(Integer teamId, String permissionKey) {
        this.teamId = teamId;
        this.permissionKey = permissionKey;
    }

    public Integer getTeamId() {
        return teamId;
    }

}
