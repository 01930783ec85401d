/*
 * Read-only view of one team member: its type, key, membership id and record, lead flag, avatar
 * and user, comparable to other members so a list of them can be sorted.
 */
package com.pridedor.team.service.member;

import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.api.member.TeamMembership;

import java.net.URI;

public interface TeamMemberInfo extends Comparable<TeamMemberInfo> {

    TeamMember.Type getType();

    String getKey();

    int getMembershipId();

    boolean isLead();

    URI getAvatar();

    TempoUser getTempoUser();

    @Deprecated
    ApplicationUser getUser();

    TeamMembership getMembership();
}
