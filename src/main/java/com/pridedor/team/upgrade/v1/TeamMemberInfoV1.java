package com.pridedor.team.upgrade.v1;

/**
 * Whether a member of a team of the first version is a user or a group.
 */
public final class TeamMemberInfoV1 {
    private TeamMemberInfoV1() {
    }

    public enum Type {
        user, group
    }
}
