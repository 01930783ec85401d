package com.pridedor.team.upgrade.v1;

/**
 * The role of a member in a team of the first version of the team model.
 */
public final class TeamRoleV1 {
    private TeamRoleV1() {
    }

    public enum Type {
        lead, member
    }
}
