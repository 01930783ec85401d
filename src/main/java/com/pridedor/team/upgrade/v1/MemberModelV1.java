package com.pridedor.team.upgrade.v1;

/**
 * A member of a team of the first version: a user key or a group name, with its role.
 */
public class MemberModelV1 {
    private final String memberKey;
    private final TeamMemberInfoV1.Type memberType;
    private final TeamRoleV1.Type roleType;

    public MemberModelV1(TeamMemberEntityV1 entity) {
        this.memberKey = entity.getMemberKey();
        this.memberType = entity.getMemberType();
        this.roleType = entity.getRoleType();
    }

    public String getMemberKey() {
        return memberKey;
    }

    public TeamMemberInfoV1.Type getMemberType() {
        return memberType;
    }

    public TeamRoleV1.Type getRoleType() {
        return roleType;
    }
}
