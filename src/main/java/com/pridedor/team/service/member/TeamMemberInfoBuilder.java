/*
 * Gathers a team member's values one setter at a time and hands them to the TeamMemberInfoImpl
 * constructor on build. Each setter returns this builder so calls chain, and a later call
 * overwrites an earlier one. Build leaves the builder unchanged, so it can run more than once from
 * the same state.
 */
package com.pridedor.team.service.member;

import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.jira.user.JiraUserUtils;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.api.member.TeamMembership;

import java.net.URI;

public class TeamMemberInfoBuilder {

    private int membershipId;
    private TeamMember.Type memberType;
    private String name;
    private TempoUser user;
    private URI avatar;
    private TeamMembership membership;
    private boolean lead;

    /**
     * The name given here becomes the member's key in the built object.
     */
    public TeamMemberInfoBuilder(TeamMember.Type memberType, String name){
        this.memberType = memberType;
        this.name = name;
    }

    public TeamMemberInfoBuilder() {
    }

    /**
     * Fields never set go in as Java defaults: membership id 0, lead false, and null type, name,
     * user, avatar and membership.
     */
    public TeamMemberInfo build(){
        return new TeamMemberInfoImpl(membershipId, memberType, name, user, avatar, lead, membership);
    }

    public TeamMemberInfoBuilder membershipId(int membershipId){
        this.membershipId = membershipId;
        return this;
    }

    public TeamMemberInfoBuilder user(TempoUser user) {
        this.user = user;
        return this;
    }

    /**
     * Converts the Jira user to a TempoUser and stores it through the other setter, so whichever
     * user call comes last wins.
     */
    @Deprecated
    public TeamMemberInfoBuilder user(ApplicationUser user) {
        return user(JiraUserUtils.toTempoUser(user));
    }

    public TeamMemberInfoBuilder avatar(URI avatar){
        this.avatar = avatar;
        return this;
    }

    public TeamMemberInfoBuilder lead(boolean lead){
        this.lead = lead;
        return this;
    }

    public TeamMemberInfoBuilder name(String name){
        this.name = name;
        return this;
    }

    public TeamMemberInfoBuilder membership(TeamMembership membership){
        this.membership = membership;
        return this;
    }

    public TeamMemberInfoBuilder memberType(TeamMember.Type memberType) {
        this.memberType = memberType;
        return this;
    }
}
