/*
 * Flat view of one team member, read by the GraphQL member type through property names that match
 * its fields. from() fills it by copying identity fields from the user and role, dates,
 * availability and id from the membership.
 */
package com.pridedor.team.graphql.v1.beans;

import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.member.TeamMembership;

import org.joda.time.LocalDate;

public class MemberBean {
    private String key;
    private String username;
    private String displayName;
    private String email;
    private String role;
    private LocalDate joining;
    private LocalDate leaving;
    /**
     * Primitive int, so it reads 0 rather than null when it has not been set; from() fills it with
     * the membership's availability.
     */
    private int commitment;
    private int membershipId;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public LocalDate getJoining() {
        return joining;
    }

    public void setJoining(LocalDate joining) {
        this.joining = joining;
    }

    public LocalDate getLeaving() {
        return leaving;
    }

    public void setLeaving(LocalDate leaving) {
        this.leaving = leaving;
    }

    public int getCommitment() {
        return commitment;
    }

    public void setCommitment(int commitment) {
        this.commitment = commitment;
    }

    public int getMembershipId() {
        return membershipId;
    }

    public void setMembershipId(int membershipId) {
        this.membershipId = membershipId;
    }

    /**
     * The role name is read through getTeamRole(), so a membership whose role is null makes this
     * throw a NullPointerException. The user's fields are copied as they are.
     */
    public static MemberBean from(TempoUser user, TeamMembership teamMembership) {
        MemberBean memberBean = new MemberBean();
        memberBean.setKey(user.getKey());
        memberBean.setUsername(user.getUsername());
        memberBean.setDisplayName(user.getDisplayName());
        memberBean.setEmail(user.getEmail());
        memberBean.setRole(teamMembership.getTeamRole().getName());
        memberBean.setCommitment(teamMembership.getAvailability());
        memberBean.setJoining(teamMembership.getFromDate());
        memberBean.setLeaving(teamMembership.getToDate());
        memberBean.setMembershipId(teamMembership.getId());
        return memberBean;
    }
}
