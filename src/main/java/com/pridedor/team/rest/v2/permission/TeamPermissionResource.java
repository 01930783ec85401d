/*
 * JAX-RS resource under "permission", exchanging JSON, that reads and changes team permissions and
 * reports the caller's global team-admin permission. Every team-scoped endpoint first looks the
 * team up through TeamService and answers with a NOT_FOUND-defaulted error response if that fails,
 * then delegates to TeamPermissionService. Results are turned into TeamPermissionBean through the
 * PERMISSION_TO_BEAN function field, which maps users to UserBean with an avatar map and groups to
 * their names. An update resolves user and group names, applies users before groups, and then
 * re-reads the permission so the reply shows the stored state.
 */
package com.pridedor.team.rest.v2.permission;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.util.ErrorCollection;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.platform.api.service.RestUtil;
import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.ao.v2.permission.UserTeamPermissions;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.api.permission.TeamPermission;
import com.pridedor.team.api.permission.TeamPermissionService;
import com.pridedor.team.api.permission.UserTeamPermissionService;
import com.pridedor.team.rest.v2.UserBean;
import com.pridedor.team.service.TeamsAvatarManager;
import com.pridedor.team.service.permission.TeamPermissionBuilder;
import com.pridedor.team.service.util.TempoTeamsGroupManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Path("permission")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@PublicApi
public class TeamPermissionResource
{
    
    // Injected once through the constructor; the function fields below read userRepository,
    // teamsAvatarManager and tempoTeamsGroupManager from the enclosing instance each time they are
    // applied.
    private final TeamService teamService;
    private final TeamPermissionService teamPermissionService;
    private final UserTeamPermissionService userTeamPermissionService;
    private final UserRepository userRepository;
    private final TempoTeamsGroupManager tempoTeamsGroupManager;
    private final TeamsAvatarManager teamsAvatarManager;
    private final TempoPermissionManager tempoPermissionManager;
    private final UserAuthenticationContext authContext;

    @Autowired
    public TeamPermissionResource(
            final TeamService teamService, final TeamPermissionService teamPermissionService,
            final UserTeamPermissionService userTeamPermissionService,
            final UserRepository userRepository, final TempoTeamsGroupManager tempoTeamsGroupManager,
            TeamsAvatarManager teamsAvatarManager, TempoPermissionManager tempoPermissionManager, UserAuthenticationContext authContext)
    {
        this.teamService = teamService;
        this.teamPermissionService = teamPermissionService;
        this.userTeamPermissionService = userTeamPermissionService;
        this.userRepository = userRepository;
        this.tempoTeamsGroupManager = tempoTeamsGroupManager;
        this.teamsAvatarManager = teamsAvatarManager;
        this.tempoPermissionManager = tempoPermissionManager;
        this.authContext = authContext;
    }

    /**
     * Is user an admin to manage teams
     *
     * @return Returns true if user is admin to manage teams
     */
    @GET
    @Path("has-manage-teams-permission")
    public Response getUserPermission() {
        // Only the global key "GLOBAL_TEMPO_TEAM_ADMINISTRATOR" is checked for the authenticated
        // user; the reply is 200 in both cases, with the boolean as the body.
        boolean hasUserPermission = tempoPermissionManager
                .hasUserGlobalPermission("GLOBAL_TEMPO_TEAM_ADMINISTRATOR",
                        authContext.getAuthenticatedUser());
        return Response.ok(hasUserPermission).build();
    }

    /**
     * For currently logged user.
     *
     * Get listing with users team permissions.
     */
    @GET
    @Path("/userteams")
    @PublicApi
    public Response getAllTeamsPermissions()
    {
        // The service resolves the current user itself, so this endpoint takes no parameters.
        final ServiceOutcome<Collection<UserTeamPermissions>> outcome = userTeamPermissionService.getTeamPermissions();

        if (outcome.isValid())
        {
            return Response.ok(outcome.get()).build();
        }
        else
        {
            // On an invalid outcome the errors are dropped and a 200 response with no body is
            // returned.
            return Response.ok().build();
        }
    }

    /**
     * Gets listing with detailed information about all permissions for the specified team
     *
     * @param teamId the team ID for which the permissions are fetched
     */
    @GET
    @Path("/team/{teamId}")
    @PublicApi
    public Response getAllTeamPermissions(@PathParam("teamId") int teamId)
    {
        // The team check comes first so that a missing team yields an error response built from
        // the service's errors, with NOT_FOUND as the default reason.
        final ServiceOutcome<Team> teamServiceOutcome = teamService.getTeam(teamId);

        if(!teamServiceOutcome.isValid())
        {
            return RestUtil.createErrorResponse(teamServiceOutcome.getErrorCollection(), ErrorCollection.Reason.NOT_FOUND);
        }

        final ServiceOutcome<Collection<TeamPermission>> outcome = teamPermissionService.getTeamPermissions(teamId);

        if (outcome.isValid())
        {
            // Collections2.transform gives a lazy view, so each permission is converted to a bean
            // only when the view is iterated during serialization.
            return Response.ok(Collections2.transform(outcome.getReturnedValue(), PERMISSION_TO_BEAN)).build();
        }
        else
        {
            return Response.ok().build();
        }
    }

    /**
     *
     * Returns information about users and groups participating in the specific permission - if any.
     *
     * @param teamId         the team for which the permission is fetched
     * @param permissionKey  the permission to get
     */
    @GET
    @Path("/team/{teamId}/{permissionKey}")
    @PublicApi
    public Response getTeamPermission(@PathParam("teamId") int teamId, @PathParam("permissionKey") String permissionKey)
    {
        final ServiceOutcome<Team> teamServiceOutcome = teamService.getTeam(teamId);

        if(!teamServiceOutcome.isValid())
        {
            return RestUtil.createErrorResponse(teamServiceOutcome.getErrorCollection(), ErrorCollection.Reason.NOT_FOUND);
        }

        // The service takes the permission key first and the team id second, the reverse of the
        // path order.
        final ServiceOutcome<TeamPermission> outcome = teamPermissionService.getTeamPermission(permissionKey,teamId);

        if (outcome.isValid())
        {
            return Response.ok(PERMISSION_TO_BEAN.apply(outcome.getReturnedValue())).build();
        }

        // An invalid permission outcome gives 204 No Content instead of an error body.
        return Response.noContent().build();
    }

    @PUT
    @Path("/team/{teamId}/{permissionKey}")
    @PublicApi
    public Response updateMembersForPermission(@PathParam("teamId") int teamId,
            @PathParam("permissionKey") String permissionKey, TeamPermissionUpdateBean updateBean)
    {
        // A null user-name array becomes an empty set and a null group array becomes an empty
        // list, so both update steps in the overload below run for every request that reaches this
        // method.
        return updateMembersForPermission(teamId, permissionKey, users(updateBean.getUserNames()), Lists.newArrayList(ArrayUtils.nullToEmpty(updateBean.getGroups())));
    }


    // Also callable with already resolved users; here a null collection skips its step. Steps stop
    // at the first failure, so if the group update fails, the user update has already been applied
    // and is not undone in this method.
    public Response updateMembersForPermission(int teamId, String permissionKey, Collection<TempoUser> users, Collection<String> groups)
    {
        final ServiceOutcome<Team> teamServiceOutcome = teamService.getTeam(teamId);

        if(!teamServiceOutcome.isValid())
        {
            return RestUtil.createErrorResponse(teamServiceOutcome.getErrorCollection(), ErrorCollection.Reason.NOT_FOUND);
        }

        if (users != null)
        {
            final ServiceResult userOutcome = teamPermissionService.updateTempoUsersPermission(permissionKey, users, teamId);

            if (!userOutcome.isValid())
            {
                return RestUtil.createErrorResponse(userOutcome);
            }
        }


        if (groups != null)
        {
            // Group names are passed to getTempoGroupEvenWhenUnknown and the results are not
            // null-filtered, unlike user names, which are filtered in users().
            final Set<TempoGroup> groupSet = Sets.newHashSet();

            groupSet.addAll(
                    Collections2.transform(groups, GROUPNAME_TO_GROUP)
            );

            final ServiceResult groupOutcome = teamPermissionService.updateTempoGroupsTeamPermission(permissionKey, groupSet, teamId);

            if (!groupOutcome.isValid())
            {
                return RestUtil.createErrorResponse(groupOutcome);
            }
        }

        // The permission is read again after both updates so the response reflects what the
        // service stored, not the request.
        final ServiceOutcome<TeamPermission> permissionOutcome = teamPermissionService.getTeamPermission(permissionKey, teamId);
        if (!permissionOutcome.isValid())
        {
            return RestUtil.createErrorResponse(permissionOutcome);
        }

        // The fetched permission is rebuilt through TeamPermissionBuilder before bean conversion.
        final TeamPermission updatedPermission = new TeamPermissionBuilder(permissionOutcome.getReturnedValue()).build();
        return Response.ok(PERMISSION_TO_BEAN.apply(updatedPermission)).build();
    }

    private Collection<TempoUser> users(String[] userNames) 
    {
        // Names the repository cannot resolve map to null and are dropped by the notNull filter;
        // for example, ["known", "missing"] with only "known" resolvable yields a set with one
        // user.
        Set<TempoUser> userList = Sets.newHashSet();
        if (userNames != null)
        {
            userList.addAll(
                Collections2.filter(
                    Collections2.transform(Arrays.asList(userNames), USERNAME_TO_TEMPO_USER),
                    Predicates.notNull()
                )
            );
        }

        // An empty set is returned when userNames is null.
        return userList;
    }

    // An instance field rather than a static one, because the function reads the injected
    // userRepository.
    private final Function<String, TempoUser> USERNAME_TO_TEMPO_USER = new Function<String, TempoUser>()
    {
        @Override
        public TempoUser apply(final String username)
        {
            return userRepository.getUserByName(username);
        }
    };

    private final Function<TeamPermission, TeamPermissionBean> PERMISSION_TO_BEAN = new Function<TeamPermission, TeamPermissionBean>()
    {
        @Override
        public TeamPermissionBean apply(final TeamPermission teamPermission)
        {
            final TeamPermissionBean teamPermissionBean = new TeamPermissionBean(teamPermission);
            // Users and groups are set as lazy transformed views, so the avatar lookups and name
            // mapping run when the bean is serialized.
            teamPermissionBean.setUsers(Collections2.transform(teamPermission.getTempoUsers(), TEMPO_USER_TO_USERBEAN));
            teamPermissionBean.setGroups(Collections2.transform(teamPermission.getTempoGroups(), TEMPO_GROUP_TO_GROUPNAME));
            return teamPermissionBean;
        }
    };

    private final Function<TempoUser, UserBean> TEMPO_USER_TO_USERBEAN = new Function<TempoUser, UserBean>()
    {
        @Override
        public UserBean apply(TempoUser user)
        {
            // The avatar map comes from re-resolving the username with
            // getUserByNameEvenWhenUnknown rather than from the TempoUser passed in.
            return new UserBean(user, teamsAvatarManager.getAvatarMap(userRepository.getUserByNameEvenWhenUnknown(user.getUsername())));
        }
    };

    private final Function<TempoGroup, String> TEMPO_GROUP_TO_GROUPNAME = new Function<TempoGroup, String>()
    {
        @Override
        public String apply(TempoGroup group)
        {
            return group.getName();
        }
    };

    private final Function<String, TempoGroup> GROUPNAME_TO_GROUP = new Function<String, TempoGroup>()
    {
        @Override
        public TempoGroup apply(String groupname) {
            // Unlike usernames, each group name goes through getTempoGroupEvenWhenUnknown, and the
            // caller keeps whatever it returns.
            return tempoTeamsGroupManager.getTempoGroupEvenWhenUnknown(groupname);
        }
    };
}
