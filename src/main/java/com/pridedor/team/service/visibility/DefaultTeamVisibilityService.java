/*
 * Decides which teams a user may see and manages who may see a given team. A holder of the global
 * team administrator permission sees every team; anyone else sees public teams, teams they lead,
 * teams granted to them or their groups through the browse permission, and teams where they or
 * their groups are members. Explicit visibility is stored as browse-permission entries, which
 * setExplicitVisibility writes only after validating each user key and group name.
 * getVisibilityUsers combines those explicit users with active user members, users of active group
 * members, and the team lead.
 */
package com.pridedor.team.service.visibility;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.collect.Sets;
import com.opensymphony.util.TextUtils;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.service.ServiceException;
import com.pridedor.platform.api.time.SystemTime;
import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.ao.v2.member.TeamMemberModel;
import com.pridedor.team.ao.v2.permission.TeamPermissionAOService;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.service.util.TempoTeamsGroupManager;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultTeamVisibilityService implements TeamVisibilityService {

    /**
     * Permission key under which explicit visibility grants are written and read;
     * setExplicitVisibility, getTeamsUserCanSee and both explicit getters all use it.
     */
    private static final String TEAM_BROWSE_PERMISSION = "tempo.teams.browse.team";

    private final TeamAOService teamAOService;
    private final TeamPermissionAOService teamPermissionAOService;
    private final TempoPermissionManager tempoPermissionManager;
    private final TempoTeamsGroupManager tempoTeamsGroupManager;
    private final UserRepository userRepository;
    private final SystemTime systemTime;
    private final I18nResources i18nResources;

    @Autowired
    public DefaultTeamVisibilityService(TeamAOService teamAOService, TeamPermissionAOService teamPermissionAOService, TempoPermissionManager tempoPermissionManager, TempoTeamsGroupManager tempoTeamsGroupManager, UserRepository userRepository,
                                        SystemTime systemTime, I18nResources i18nResources) {
        this.teamAOService = teamAOService;
        this.teamPermissionAOService = teamPermissionAOService;
        this.tempoPermissionManager = tempoPermissionManager;
        this.tempoTeamsGroupManager = tempoTeamsGroupManager;
        this.userRepository = userRepository;
        this.systemTime = systemTime;
        this.i18nResources = i18nResources;
    }

    @Override
    public boolean canUserSeeTeam(TempoUser user, Team team) {
        // The cheap checks come first: the full visible-team set, which needs several store
        // queries, is built only when the user is neither an administrator nor looking at a public
        // team. A match is by team id.
        return userIsTempoAdmin(user) ||
                team.getIsPublic() ||
                getTeamsUserCanSee(user).stream().anyMatch(t -> t.getId() == team.getId());
    }

    @Override
    public Set<Team> getTeamsUserCanSee(TempoUser user) {
        Set<TeamModel> teamModels = Sets.newHashSet();

        if (userIsTempoAdmin(user)) {
            teamModels.addAll(teamAOService.getTeams());
        } else {
            teamModels.addAll(teamAOService.getPublicTeams());
            teamModels.addAll(teamAOService.getTeamsWhereUserIsLead(user.getKey()));
            // Group names are fetched once and passed to both the permission lookup and the
            // membership lookup below.
            Collection<String> userGroups = tempoTeamsGroupManager.getGroupNamesForUser(user);

            teamModels.addAll(teamPermissionAOService.getTeamsForUserWithPermission(TEAM_BROWSE_PERMISSION, user.getKey(), userGroups));
            teamModels.addAll(teamAOService.getUserTeams(user.getKey(), userGroups));
        }

        // Each collected model is converted to a Team, with the user repository passed in, and the
        // result is returned as a set.
        return teamModels.stream().map(tm -> tm.toTeam(userRepository)).collect(Collectors.toSet());
    }

    @Override
    public void setExplicitVisibility(int teamId, Collection<String> users, Collection<String> groups) {
        // All users are checked, then all groups, before anything is written, so a single unknown
        // user key or group name stops the whole update with a ServiceException.
        validateUsers(users);
        validateGroups(groups);
        teamPermissionAOService.updateAllMemberKeysForTeamPermission(TEAM_BROWSE_PERMISSION, users, groups, teamId);
    }

    private void validateUsers(Collection<String> userKeys) {
        for (String userKey : userKeys) {
            if (userRepository.getUserByKey(userKey) == null) {
                ErrorCollection errorCollection = new SimpleErrorCollection();
                // The key is HTML-encoded before it goes into the error text, and the error is
                // filed under "users" with reason VALIDATION_FAILED; groups use "groups" in the
                // same way.
                errorCollection.addError("users", i18nResources.getText("tempo-teams.error.invalid.user", new Object[]{TextUtils.htmlEncode(userKey)}), ErrorCollection.Reason.VALIDATION_FAILED);
                throw new ServiceException(errorCollection);
            }
        }
    }

    private void validateGroups(Collection<String> groupNames) {
        for (String groupName : groupNames) {
            if (!tempoTeamsGroupManager.groupExists(groupName)) {
                ErrorCollection errorCollection = new SimpleErrorCollection();
                errorCollection.addError("groups", i18nResources.getText("tempo-core.error.permission.group.not.found", new Object[]{TextUtils.htmlEncode(groupName)}), ErrorCollection.Reason.VALIDATION_FAILED);
                throw new ServiceException(errorCollection);
            }
        }
    }

    @Override
    public void setTeamPublic(int teamId, Boolean isPublic) {
        TeamModel team = teamAOService.getTeam(teamId);
        team.setPublic(isPublic);
        teamAOService.updateTeam(team);
    }

    private List<TeamMemberModel> getActiveTeamMembersForType(int teamId, TeamMember.Type type) {
        // Active is judged against the current system date from SystemTime, so the same team can
        // return different members on different days.
        return teamAOService.getActiveTeamMembers(teamId, type, systemTime.currentSystemTime().toLocalDate());
    }

    @Override
    public Collection<TempoUser> getVisibilityUsers(int teamId) {
        Set<TempoUser> visibilityUsers = getExplicitVisibilityUsers(teamId);
        TeamModel team = teamAOService.getTeam(teamId);

        for (TeamMemberModel userMember : getActiveTeamMembersForType(team.getId(), TeamMember.Type.USER)) {
            // getUserByKey may give null for a key it cannot resolve; such entries are removed by
            // the final filter.
            visibilityUsers.add(userRepository.getUserByKey(userMember.getMemberKey()));
        }

        for (TeamMemberModel groupMember : getActiveTeamMembersForType(team.getId(), TeamMember.Type.GROUP)) {
            // A group member whose name no longer resolves, or whose user list is null, adds
            // nobody; otherwise every user in the group is added, not only active ones.
            TempoGroup group = tempoTeamsGroupManager.getTempoGroup(groupMember.getMemberKey());
            if (group != null) {
                Collection<TempoUser> groupUsers = tempoTeamsGroupManager.getTempoUsersInGroup(group.getName());
                if (groupUsers != null) {
                    visibilityUsers.addAll(groupUsers);
                }
            }
        }


        if(team.getLead() != null) {
            // The lead is added even when they are neither a member nor explicitly granted.
            visibilityUsers.add(userRepository.getUserByKey(team.getLead()));
        }

        // Drops the nulls that unresolved member or lead keys may have added.
        return visibilityUsers.stream().filter(Objects::nonNull).collect(Collectors.toSet());
    }

    @Override
    public Set<TempoUser> getExplicitVisibilityUsers(int teamId) {
        // Stored user keys that no longer resolve to a user are dropped.
        return teamPermissionAOService.getUsersForTeamPermission(TEAM_BROWSE_PERMISSION, teamId).stream().map(userRepository::getUserByKey).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    @Override
    public Set<TempoGroup> getExplicitVisibilityGroups(int teamId) {
        // Stored group names that no longer resolve to a group are dropped.
        return teamPermissionAOService.getGroupsForTeamPermission(TEAM_BROWSE_PERMISSION, teamId).stream().map(tempoTeamsGroupManager::getTempoGroup).filter(Objects::nonNull).collect(Collectors.toSet());
    }

    private boolean userIsTempoAdmin(TempoUser user) {
        // Administrator status is this single global permission, checked by name.
        return tempoPermissionManager.hasUserGlobalPermission("GLOBAL_TEMPO_TEAM_ADMINISTRATOR", user);
    }

}
