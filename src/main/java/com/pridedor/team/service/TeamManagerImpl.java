/*
 * Reads teams through the store service and turns each model into a Team, resolving its users
 * through the user repository. Lookups by id or name return null for a missing team, except
 * getTeamName, which returns an empty string. The assignable-user lookup takes the team's active
 * memberships on today's system date, expands group members into users, and keeps only users who
 * are active and may be assigned issues in the issue's project.
 */
package com.pridedor.team.service;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.platform.api.time.SystemTime;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.platform.jira.user.JiraUserUtils;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.ao.v2.member.TeamMemberModel;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamManager;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.service.util.TempoTeamsGroupManager;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Teams from their store, converted with their lead and program.
 */
@Component
public class TeamManagerImpl implements TeamManager {
    private final TeamAOService aoService;
    private final UserRepository userRepository;
    private final TempoTeamsGroupManager groupManager;
    private final PermissionManager permissionManager;
    private final SystemTime systemTime;

    public TeamManagerImpl(TeamAOService aoService, UserRepository userRepository, TempoTeamsGroupManager groupManager,
                           PermissionManager permissionManager, SystemTime systemTime) {
        this.aoService = aoService;
        this.userRepository = userRepository;
        this.groupManager = groupManager;
        this.permissionManager = permissionManager;
        this.systemTime = systemTime;
    }

    @Override
    public Team getTeam(int teamId) {
        // Null when no team has this id.
        return toTeam(aoService.getTeam(teamId));
    }

    @Override
    public Team getTeamByName(String name) {
        return toTeam(aoService.getByName(name));
    }

    @Override
    public String getTeamName(int teamId) {
        // A missing team gives "" rather than null, so callers can print the result directly.
        TeamModel model = aoService.getTeam(teamId);
        return model != null ? model.getName() : "";
    }

    @Override
    public Collection<TempoUser> getAssignableTempoUsersInTeam(Team team, Issue issue) {
        // The LinkedHashSet stores a user reached both directly and through a group only once, in
        // the order first met.
        Set<TempoUser> users = new LinkedHashSet<>();
        // Memberships count only if they are active on the current system date.
        for (TeamMemberModel member : aoService.getActiveTeamMembers(team.getId(), systemTime.currentSystemTime().toLocalDate())) {
            if (member.getType() == TeamMember.Type.GROUP) {
                // A group member adds every active user of the group, looked up by the member key,
                // which holds the group name.
                users.addAll(groupManager.getActiveTempoUsersInGroup(member.getMemberKey()));
            } else {
                // A user key with no user yields null here, which the stream below drops.
                users.add(userRepository.getUserByKey(member.getMemberKey()));
            }
        }
        // Three filters: missing users, inactive users, and users without the assignable-user
        // permission in the issue's project. For example, a user who is a direct member and also
        // in a member group appears once and only if assignable.
        return users.stream().filter(Objects::nonNull).filter(TempoUser::isActive)
                .filter(user -> permissionManager.hasPermission(ProjectPermissions.ASSIGNABLE_USER, issue.getProjectObject(), JiraUserUtils.toApplicationUser(user)))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<Team> getTeamsForUser(ApplicationUser user) {
        // Teams are matched both on the user's key and on the names of the groups the user belongs
        // to.
        return aoService.getUserTeams(user.getKey(), groupManager.getGroupNamesForUser(user)).stream().map(this::toTeam).collect(Collectors.toList());
    }

    @Override
    public Collection<Team> getTeamsWhereUserIsLead(ApplicationUser user) {
        return aoService.getTeamsWhereUserIsLead(user.getKey()).stream().map(this::toTeam).collect(Collectors.toList());
    }

    private Team toTeam(TeamModel model) {
        // A null model gives a null Team, so the mapping streams above carry null for any null
        // model.
        return model != null ? model.toTeam(userRepository) : null;
    }
}
