/*
 * The member key and type are read from the member that the row points to, and the range is built
 * from the row's from date and its to date taken as the exclusive end.
 */
package com.pridedor.team.ao;

import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.team.ao.v2.member.TeamMemberEntity;
import com.pridedor.team.ao.v2.membership.TeamMembershipEntity;
import com.pridedor.team.api.member.MemberPeriod;
import com.pridedor.team.api.member.TeamMember;

/**
 * Turns stored memberships into member periods.
 */
public final class TeamMembershipMapper {
    private TeamMembershipMapper() {
    }

    public static MemberPeriod toMemberPeriod(TeamMembershipEntity membership) {
        // The membership's own fields supply only the dates; whether the period is a group's
        // depends on the member's type being GROUP.
        TeamMemberEntity member = membership.getTeamMember();
        return new MemberPeriod(member.getMemberKey(),
                LocalDateRange.withEndExclusive(membership.getFromDate(), membership.getToDate()),
                member.getMemberType() == TeamMember.Type.GROUP);
    }
}
