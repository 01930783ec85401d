/*
 * Maps the MEMBERSHIP table with Active Objects. Each row links one team member to one team role,
 * with from and to dates that may be left unset and a required availability value.
 * TeamMemberEntity reaches these rows through getMemberships, the reverse of getTeamMember.
 */
package com.pridedor.team.ao.v2.membership;

import com.pridedor.team.ao.v2.member.TeamMemberEntity;
import com.pridedor.team.ao.v2.role.TeamRoleEntity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("MEMBERSHIP")
@Preload
public interface TeamMembershipEntity extends Entity {

    @NotNull
    void setTeamMember(TeamMemberEntity teamMember);

    TeamMemberEntity getTeamMember();

    @NotNull
    void setTeamRole(TeamRoleEntity teamRole);

    TeamRoleEntity getTeamRole();

    Date getFromDate();

    void setFromDate(Date fromDate);

    Date getToDate();

    void setToDate(Date toDate);

    @NotNull
    int getAvailability();

    void setAvailability(int availability);

    /**
     * Column names for queries that name columns directly; TEAM_MEMBER_ID and TEAM_ROLE_ID hold
     * the references set through setTeamMember and setTeamRole.
     */
    public static enum MembershipColumns {
        ID,
        TEAM_MEMBER_ID,
        TEAM_ROLE_ID,
        FROM_DATE,
        TO_DATE,
        AVAILABILITY
    }
}
