package com.pridedor.team.api.event;

/**
 * A team role's name changed from the old to the new name (also sent when the memberships of a
 * deleted role move to the default role).
 */
public class TeamRoleUpdateNameEvent {
    private final String oldName;
    private final String newName;

    public TeamRoleUpdateNameEvent(String oldName, String newName) {
        this.oldName = oldName;
        this.newName = newName;
    }

    public String getOldName() {
        return oldName;
    }

    public String getNewName() {
        return newName;
    }
}
