/*
 * Holds a team member as a plain mutable value. It can be built from the stored entity, from an
 * API TeamMember, or from a user about to join a team, or left empty and filled through setters.
 * Equality and hashing use only team id, member type and key, and ignore the row id and group
 * names. A new model with id 0 therefore matches a stored one with the same team, type and key.
 */
package com.pridedor.team.ao.v2.member;

import com.google.common.collect.Sets;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.member.TeamMember;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;

public class TeamMemberModel {

    private int id;
    private int teamId;
    private TeamMember.Type type;
    private String memberKey;
    private Set<String> groupNames = Sets.newHashSet();

    public TeamMemberModel(TeamMemberEntity member) {
        this.id = member.getID();
        this.teamId = member.getTeam().getID();
        this.type = member.getMemberType();
        this.memberKey = member.getMemberKey();
    }

    public TeamMemberModel(TeamMember member) {
        this.id = member.getId();
        this.teamId = member.getTeamId();
        this.type = member.getType();
        this.memberKey = member.getMemberName();
    }

    /**
     * Id 0 marks a member that is not stored yet; the type is always USER and the key is taken
     * from the user.
     */
    public TeamMemberModel(@Nonnull TempoUser user, int teamId) {
        this.id = 0;
        this.teamId = teamId;
        this.type = TeamMember.Type.USER;
        this.memberKey = user.getKey();
    }

    public TeamMemberModel() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTeamId() {
        return teamId;
    }

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    public TeamMember.Type getType() {
        return type;
    }

    public void setType(TeamMember.Type type) {
        this.type = type;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Set<String> getGroupNames() {
        return groupNames;
    }

    /**
     * Adds to the existing set, so names from repeated calls build up and duplicate names are kept
     * once.
     */
    public void addGroupNames(Collection<String> groupNames) {
        this.groupNames.addAll(groupNames);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TeamMemberModel)) return false;

        TeamMemberModel model = (TeamMemberModel) o;

        // A team id of 0 makes a model unequal to every other instance, even one with the same
        // fields; only the same-instance check above can still return true.
        if (teamId != model.teamId || teamId == 0) return false;
        if (!memberKey.equals(model.memberKey)) return false;
        if (type != model.type) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal models always share a hash
        // code.
        int result = teamId;
        result = 31 * result + type.hashCode();
        result = 31 * result + memberKey.hashCode();
        return result;
    }
}
