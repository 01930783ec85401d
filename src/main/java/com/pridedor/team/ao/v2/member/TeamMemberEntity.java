/*
 * Maps the TEAM_MEMBER_V2 table with Active Objects: each row ties one team to a member given by a
 * type and a key. Its memberships are the MEMBERSHIP rows whose getTeamMember points back at this
 * row.
 */
package com.pridedor.team.ao.v2.member;

import com.pridedor.team.ao.TeamEntity;
import com.pridedor.team.ao.v2.membership.TeamMembershipEntity;
import com.pridedor.team.api.member.TeamMember;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("TEAM_MEMBER_V2")
@Preload
public interface TeamMemberEntity extends Entity {

    @NotNull
    TeamEntity getTeam();

    void setTeam(TeamEntity team);

    @NotNull
    void setMemberType(TeamMember.Type memberType);

    TeamMember.Type getMemberType();

    @Indexed
    @NotNull
    void setMemberKey(String memberKey);

    String getMemberKey();

    @OneToMany(reverse = "getTeamMember")
    TeamMembershipEntity[] getMemberships();

    /**
     * Column names for queries that name columns directly; TEAM_ID is the column behind the
     * getTeam reference.
     */
    public static enum MemberColumns {
        ID,
        TEAM_ID,
        MEMBER_TYPE,
        MEMBER_KEY
    }
}
