/*
 * Holds one team member as TeamMemberBuilder produces it, exposing the TeamMember getters with no
 * setters.
 */
package com.pridedor.team.service.member;

import com.google.common.collect.Lists;
import com.pridedor.team.api.member.TeamMember;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TeamMemberImpl implements TeamMember {

    private int id;
    private int teamId;
    private Type type;
    private String memberName;
    private String userKey;
    private List<String> groupNames;

    public TeamMemberImpl(int id,
                          int teamId,
                          Type type,
                          String memberName,
                          String userKey,
                          List<String> groupNames) {
        this.id = id;
        this.teamId = teamId;
        this.type = type;
        this.memberName = memberName;
        this.userKey = userKey;
        // A non-null list is copied, so later changes to the caller's list do not show through. A
        // null list stays null, and getGroupNames then returns null.
        if (groupNames != null) {
            this.groupNames = Lists.newArrayList(groupNames);
        }
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getMemberName() {
        return memberName;
    }

    @Override
    public String getUserKey() {
        return userKey;
    }

    @Override
    public List<String> getGroupNames() {
        return groupNames;
    }

    @Override
    public int getTeamId() {
        return teamId;
    }

    /**
     * Two members are equal when they have the same team id and member name. Id, type, user key
     * and group names are ignored, so a USER and a GROUP member with the same name in one team
     * compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof TeamMemberImpl)) { return false; }

        TeamMemberImpl that = (TeamMemberImpl) o;

        if (!StringUtils.equals(memberName, that.memberName)) {
            return false;
        }
        if (teamId != that.teamId) {
            return false;
        }

        return true;
    }

    /**
     * Hashes only the name, which agrees with equals because equal members always have equal
     * names.
     */
    @Override
    public int hashCode() {
        return memberName.hashCode();
    }

}
