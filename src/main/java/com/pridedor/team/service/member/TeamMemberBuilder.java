/*
 * Assembles TeamMember values in one of three ways: from a persisted TeamMemberModel, whose member
 * key is resolved through the Jira UserManager or the platform UserRepository; from a TempoUser or
 * TempoGroup; or field by field through chained setters. Every path ends in build(), which passes
 * the collected fields to TeamMemberImpl. Group names are copied when the model has them, and
 * otherwise stay null until addGroupName is first called.
 */
package com.pridedor.team.service.member;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.collect.Lists;
import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.ao.v2.member.TeamMemberModel;
import com.pridedor.team.api.member.TeamMember;

import java.util.List;

public class TeamMemberBuilder {

    private int id;
    private int teamId;
    private TeamMember.Type type;
    private String memberName;
    private String userKey;
    private List<String> groupNames;

    public TeamMemberBuilder() {
    }

    /**
     * The name and key come from the resolved user rather than from the model. Id, team, type and
     * group names come from the model.
     */
    public TeamMemberBuilder(TeamMemberModel model, UserManager userManager) {
        ApplicationUser user = userManager.getUserByKeyEvenWhenUnknown(model.getMemberKey());
        this.id = model.getId();
        this.teamId = model.getTeamId();
        this.type = model.getType();
        this.memberName = user.getName();
        this.userKey = user.getKey();
        if (model.getGroupNames() != null) {
            this.groupNames = Lists.newArrayList(model.getGroupNames());
        }
    }

    /**
     * Works like the UserManager variant, but takes the member name from the TempoUser's username.
     */
    public TeamMemberBuilder(TeamMemberModel model, UserRepository userRepository) {
        TempoUser user = userRepository.getUserByKeyEvenWhenUnknown(model.getMemberKey());
        this.id = model.getId();
        this.teamId = model.getTeamId();
        this.type = model.getType();
        this.memberName = user.getUsername();
        this.userKey = user.getKey();
        if (model.getGroupNames() != null) {
            this.groupNames = Lists.newArrayList(model.getGroupNames());
        }
    }

    /**
     * A user member always gets the USER type and takes both its name and key from the TempoUser.
     */
    public TeamMemberBuilder(int teamId, int memberId, TempoUser user) {
        this.id = memberId;
        this.teamId = teamId;
        this.type = TeamMember.Type.USER;
        this.memberName = user.getUsername();
        this.userKey = user.getKey();
    }

    /**
     * A group member gets the GROUP type and the group's name, and its userKey is left null.
     */
    public TeamMemberBuilder(int teamId, int memberId, TempoGroup group) {
        this.id = memberId;
        this.teamId = teamId;
        this.type = TeamMember.Type.GROUP;
        this.memberName = group.getName();
    }

    public TeamMemberBuilder id(int id) {
        this.id = id;
        return this;
    }

    public TeamMemberBuilder teamId(int teamId) {
        this.teamId = teamId;
        return this;
    }

    public TeamMemberBuilder type(TeamMember.Type type) {
        this.type = type;
        return this;
    }

    public TeamMemberBuilder memberName(String memberName) {
        this.memberName = memberName;
        return this;
    }

    public TeamMemberBuilder userKey(String userKey) {
        this.userKey = userKey;
        return this;
    }

    /**
     * The list is created on first use. A builder that never receives a group name therefore
     * builds a member whose group names are null, not an empty list.
     */
    public TeamMemberBuilder addGroupName(String groupName) {
        if (this.groupNames == null) {
            this.groupNames = Lists.newArrayList();
        }
        this.groupNames.add(groupName);
        return this;
    }

    public TeamMember build() {
        return new TeamMemberImpl(id, teamId, type, memberName, userKey, groupNames);
    }
}
