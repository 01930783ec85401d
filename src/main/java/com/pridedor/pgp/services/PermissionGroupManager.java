package com.pridedor.pgp.services;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.pridedor.pgp.TempoPermission;
import com.pridedor.pgp.event.PermissionGroupChanged;
import com.pridedor.pgp.repositories.PermissionGroupRepository;
import com.pridedor.pgp.repositories.UserMembershipRepository;
import com.pridedor.platform.api.event.EventPublisher;
import com.pridedor.platform.api.user.GroupRepository;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.v2.TeamModel;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * The teams' permission groups, over their repository: who holds which permission key in which
 * team, directly or through a user group, or as the team's lead or current member (the default
 * groups team.lead and team.member hold no members). Each change publishes PermissionGroupChanged,
 * so cached permissions are worked out again.
 */
@Component
public class PermissionGroupManager {
    /**
     * The default (not editable) permission groups every team has, with the keys they hold in a new
     * team: the team's lead, its members, and its administrators (no key by default).
     */
    private static final Map<String, Set<TempoPermission>> DEFAULT_GROUP_PERMISSIONS = ImmutableMap.of(
            "team.lead", ImmutableSet.of(TempoPermission.TEAM_MANAGE, TempoPermission.PLAN_VIEW, TempoPermission.PLAN_APPROVE,
                    TempoPermission.PLAN_MANAGE, TempoPermission.WORKLOG_VIEW, TempoPermission.WORKLOG_MANAGE, TempoPermission.WORKLOG_APPROVE),
            "team.member", ImmutableSet.of(TempoPermission.PLAN_VIEW),
            "team.admin", ImmutableSet.of());

    private final PermissionGroupRepository repository;
    private final UserRepository userRepository;
    private final GroupRepository groupRepository;
    private final EventPublisher eventPublisher;
    private final TeamAOService teamAOService;
    private final UserMembershipRepository userMembershipRepository;

    public PermissionGroupManager(PermissionGroupRepository repository, UserRepository userRepository, GroupRepository groupRepository,
                                  EventPublisher eventPublisher, TeamAOService teamAOService, UserMembershipRepository userMembershipRepository) {
        this.repository = repository;
        this.userRepository = userRepository;
        this.groupRepository = groupRepository;
        this.eventPublisher = eventPublisher;
        this.teamAOService = teamAOService;
        this.userMembershipRepository = userMembershipRepository;
    }

    public PermissionGroup create(PermissionGroup permissionGroup, int teamId) {
        PermissionGroup created = repository.create(permissionGroup, teamId);
        eventPublisher.publish(new PermissionGroupChanged());
        return created;
    }

    public PermissionGroup update(PermissionGroup permissionGroup, int teamId) {
        PermissionGroup updated = repository.update(permissionGroup, teamId);
        eventPublisher.publish(new PermissionGroupChanged());
        return updated;
    }

    public void delete(int permissionGroupId, int teamId) {
        // The repository's implementation takes the group id first.
        repository.delete(permissionGroupId, teamId);
        eventPublisher.publish(new PermissionGroupChanged());
    }

    public void deleteForTeam(int teamId) {
        repository.deleteForTeam(teamId);
        eventPublisher.publish(new PermissionGroupChanged());
    }

    /**
     * Grants the default permission groups their default keys in the new team, creating a default
     * group that does not exist yet.
     */
    public void setPermissionsForNewTeam(int teamId) {
        DEFAULT_GROUP_PERMISSIONS.forEach((name, permissions) -> repository.createOrUpdate(new PermissionGroup.Builder()
                .withName(name)
                .withEditable(false)
                .withTeamPermissionKeys(teamId, permissions.stream().map(TempoPermission::getPermissionKey).collect(Collectors.toSet()))
                .build(), teamId));
        eventPublisher.publish(new PermissionGroupChanged());
    }

    public boolean isNameAvailable(String name) {
        return repository.isNameAvailable(name);
    }

    public Optional<PermissionGroup> findPermissionGroupForTeam(String name, int teamId) {
        return repository.findPermissionGroupForTeam(name, teamId);
    }

    public Optional<PermissionGroup> findPermissionGroupForTeam(int permissionGroupId, int teamId) {
        return repository.findPermissionGroupForTeam(permissionGroupId, teamId);
    }

    public Collection<PermissionGroup> findPermissionGroupsForTeam(int teamId) {
        return repository.findPermissionGroupsForTeam(teamId);
    }

    /**
     * The permission keys granted to the user, in every team, by the groups that hold the user or
     * one of the user's groups, by team.lead in the teams the user leads and by team.member in the
     * teams the user is a current member of.
     */
    public Collection<PermissionGroupPermission> findAllPermissionsGrantedToUser(String userKey) {
        Set<PermissionGroupPermission> permissions = Sets.newHashSet(
                repository.findPermissionsForMembers(PermissionGroupMember.Type.USER, Collections.singleton(userKey)));
        TempoUser user = userRepository.getUserByKey(userKey);
        if (user != null) {
            permissions.addAll(repository.findPermissionsForMembers(PermissionGroupMember.Type.GROUP,
                    groupRepository.getGroupNamesForUser(user)));
        }
        permissions.addAll(repository.findPermissionsForTeams("team.lead",
                teamAOService.getTeamsWhereUserIsLead(userKey).stream().map(TeamModel::getId).collect(Collectors.toSet())));
        permissions.addAll(repository.findPermissionsForTeams("team.member", userMembershipRepository.getCurrentMemberships(userKey).getTeamIds()));
        return permissions;
    }

    /**
     * The keys of the users that a permission group holding the permission in one of the teams
     * names, directly or through a user group, and the lead or the current members of a team where
     * team.lead or team.member holds it.
     */
    public Set<String> findUsersWithPermissionForTeams(TempoPermission permission, Collection<Integer> teamIds) {
        if (teamIds.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> userKeys = Sets.newHashSet();
        for (PermissionGroup group : repository.findPermissionGroupsWithPermissionsForTeams(teamIds)) {
            if (group.getGrantedPermissions().stream().anyMatch(p -> p.getKey().equals(permission.getPermissionKey()))) {
                userKeys.addAll(group.getUserKeys());
                for (String groupName : group.getGroupNames()) {
                    userKeys.addAll(groupRepository.getActiveUsersInGroup(groupName).stream().map(TempoUser::getKey).collect(Collectors.toSet()));
                }
            }
        }
        teamAOService.getTeams(teamsWithPermission("team.lead", permission, teamIds)).stream()
                .map(TeamModel::getLead).filter(Objects::nonNull).forEach(userKeys::add);
        userKeys.addAll(userMembershipRepository.getCurrentMemberships(teamsWithPermission("team.member", permission, teamIds)).getMemberKeys());
        return userKeys;
    }

    private Set<Integer> teamsWithPermission(String groupName, TempoPermission permission, Collection<Integer> teamIds) {
        return repository.findPermissionsForTeams(groupName, teamIds).stream().filter(p -> p.getKey().equals(permission.getPermissionKey()))
                .map(PermissionGroupPermission::getTeamId).collect(Collectors.toSet());
    }
}
