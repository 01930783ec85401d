/*
 * Lists the teams the current user has permissions on and which module permission keys apply on
 * each. A user with global team administration gets every team with every registered module
 * permission. Other users get a map keyed by team id, filled in three passes: teams they are a
 * member of with no keys, then their explicitly stored permissions, then teams they lead with all
 * keys. A later pass overwrites an earlier entry for the same team id, so lead beats explicit
 * permissions, which beat membership.
 */
package com.pridedor.team.service.permission;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pridedor.platform.api.security.ModulePermission;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.ao.v2.permission.TeamPermissionAOService;
import com.pridedor.team.ao.v2.permission.UserTeamPermissions;
import com.pridedor.team.api.permission.TeamModulePermissionProvider;
import com.pridedor.team.api.permission.UserTeamPermissionService;
import com.pridedor.team.service.TeamAccessManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The implementation of user-based, as opposed to team specified, permissions
 */
@Component
public class UserTeamPermissionServiceImpl implements UserTeamPermissionService {

    private final TeamPermissionAOService aoService;
    private final UserAuthenticationContext authenticationContext;
    private final TeamAOService teamAOService;
    private final TeamModulePermissionProvider teamModulePermissionProvider;
    private final TeamAccessManager teamAccessManager;

    @Autowired
    public UserTeamPermissionServiceImpl(TeamPermissionAOService aoService,
            UserAuthenticationContext authenticationContext, TeamAOService teamAOService,
            TeamModulePermissionProvider teamModulePermissionProvider, TeamAccessManager teamAccessManager) {
        this.aoService = aoService;
        this.authenticationContext = authenticationContext;
        this.teamAOService = teamAOService;
        this.teamModulePermissionProvider = teamModulePermissionProvider;
        this.teamAccessManager = teamAccessManager;
    }

    @Override
    public ServiceOutcome<Collection<UserTeamPermissions>> getTeamPermissions() {
        // The user's key is read directly, so this expects an authenticated user.
        TempoUser user = authenticationContext.getAuthenticatedUser();
        boolean userHasTeamAdminPermission = teamAccessManager.hasGlobalTeamAdministrationPermission(user);
        Collection<UserTeamPermissions> retValues = userHasTeamAdminPermission ? buildAdminPermissionList(user
                .getKey()) : buildTeamPermissionsList(user.getKey());
        return ServiceOutcomeImpl.ok(retValues);
    }

    private Collection<UserTeamPermissions> buildAdminPermissionList(String userKey) {
        // The admin list covers every team returned by getTeams, each with the full sorted set of
        // permission keys.
        List<TeamModel> teams = teamAOService.getTeams();
        List<ModulePermission> permissionCollection = getTeamModulePermissions();
        return buildTeamsPermissions(teams, permissionCollection, userKey).values();
    }

    /**
     * Builds a fresh sorted copy on each call, so callers can keep the list without sharing it.
     */
    private List<ModulePermission> getTeamModulePermissions() {
        final List<ModulePermission> permissionCollection = Lists.newArrayList();
        permissionCollection.addAll(teamModulePermissionProvider.getTeamPermissions());
        Collections.sort(permissionCollection);

        return permissionCollection;
    }

    private Collection<UserTeamPermissions> buildTeamPermissionsList(String userKey) {
        // Keyed by team id, so later passes replace entries for a team rather than merge keys into
        // them.
        Map<Integer, UserTeamPermissions> retValues = Maps.newHashMap();
        // Include teams the user is a member of
        Collection<TeamModel> teamsUserIsMemberOf = teamAOService.getUserTeams(userKey, Lists.<String>newArrayList());
        // Membership alone gives an entry with an empty key list, so the team is listed but grants
        // nothing by itself.
        retValues.putAll(buildTeamsPermissions(teamsUserIsMemberOf, Lists.<ModulePermission>newArrayList(), userKey));
        // Include teams the user has explicit permissions for
        Collection<UserTeamPermissions> teamPermissions = aoService.getUserTeamsPermissions(userKey);
        for (UserTeamPermissions userExplicitPermissions : teamPermissions) {
            // A stored entry replaces the membership entry for its team as a whole.
            retValues.put(userExplicitPermissions.getTeamId(), userExplicitPermissions);
        }
        // Include teams the user is lead for
        Collection<TeamModel> teamsUserIsLeadFor = teamAOService.getTeamsWhereUserIsLead(userKey);
        // Lead teams get every key, so for team 7, where the user is a member with explicit key
        // "x" and also lead, the final entry holds all registered keys.
        retValues.putAll(buildTeamsPermissions(teamsUserIsLeadFor, getTeamModulePermissions(), userKey));

        return retValues.values();
    }

    private Map<Integer, UserTeamPermissions> buildTeamsPermissions(Collection<TeamModel> teams,
            Collection<ModulePermission> modulePermissions, String userKey) {
        Map<Integer, UserTeamPermissions> teamPermissions = Maps.newHashMap();
        for (TeamModel teamModel : teams) {
            UserTeamPermissions permissions = buildTeamPermissions(teamModel, modulePermissions, userKey);
            // If two models share an id, the one that comes later in the collection wins.
            teamPermissions.put(permissions.getTeamId(), permissions);
        }
        return teamPermissions;
    }

    private UserTeamPermissions buildTeamPermissions(TeamModel teamModel,
            Collection<ModulePermission> modulePermissions, String userKey) {
        UserTeamPermissions userTeamPermissions = new UserTeamPermissions(userKey, teamModel.getId());
        for (ModulePermission permission : modulePermissions) {
            userTeamPermissions.addPermissionKey(permission.getKey());
        }
        return userTeamPermissions;
    }
}
