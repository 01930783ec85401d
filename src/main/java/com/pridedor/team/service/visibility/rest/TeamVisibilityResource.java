/*
 * REST endpoints under "visibility" that read and change who can see a team: its public flag and
 * its explicit lists of users and groups. Each handler looks up the current user through
 * UserAuthenticationContext, checks a permission, and delegates storage to TeamVisibilityService.
 * Stored users and groups are then turned into UserBean and GroupBean for the response. The
 * explicit-list handlers also load the team through TeamAOService first and answer 404 when it
 * does not exist.
 */
package com.pridedor.team.service.visibility.rest;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.pgp.TeamPermissionResolver;
import com.pridedor.pgp.TempoPermission;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.service.RestUtil;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.api.user.UserAvatarService;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.service.visibility.TeamVisibilityService;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("visibility")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class TeamVisibilityResource {

    private final TeamPermissionResolver teamPermissionResolver;
    private final TeamVisibilityService teamVisibilityService;
    private final UserAuthenticationContext userAuthenticationContext;
    private final TempoPermissionManager tempoPermissionManager;
    private final TeamAOService teamAOService;
    private final UserRepository userRepository;
    private final UserAvatarService userAvatarService;
    private final I18nResources i18nResources;

    /**
     * All eight collaborators are injected once by Spring, and the handlers hold no other state,
     * so one instance serves concurrent requests.
     */
    @Autowired
    public TeamVisibilityResource(
            TeamPermissionResolver teamPermissionResolver, TeamVisibilityService teamVisibilityService,
            UserAuthenticationContext userAuthenticationContext, TempoPermissionManager tempoPermissionManager,
            TeamAOService teamAOService, UserRepository userRepository,
            UserAvatarService userAvatarService, I18nResources i18nResources) {
        this.teamPermissionResolver = teamPermissionResolver;
        this.teamVisibilityService = teamVisibilityService;
        this.userAuthenticationContext = userAuthenticationContext;
        this.tempoPermissionManager = tempoPermissionManager;
        this.teamAOService = teamAOService;
        this.userRepository = userRepository;
        this.userAvatarService = userAvatarService;
        this.i18nResources = i18nResources;
    }

    @PUT
    @Path("/team/{teamId}/explicit")
    public Response setExplicitVisibility(
            @PathParam("teamId") int teamId,
            ExplicitVisibilityInputBean explicitVisibilityInputBean
    ) {
        // The existence check runs before the permission check, so an unknown team id gives 404
        // even to a caller without rights.
        TeamModel team = this.teamAOService.getTeam(teamId);
        if (team == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // A holder of the global team administrator permission passes even without the manage
        // permission on this team; anyone else needs TEAM_MANAGE on it.
        if (!this.userIsTempoAdmin() && !this.userCanManageTeam(teamId)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        // The service is never handed null collections: a request that omits "users" or "groups"
        // passes an empty collection for that field.
        this.teamVisibilityService.setExplicitVisibility(
                teamId,
                emptyIfNull(explicitVisibilityInputBean.getUsers()),
                emptyIfNull(explicitVisibilityInputBean.getGroups())
        );

        // The response is read back from the service after the write, so it shows the stored state
        // rather than echoing the request strings.
        ExplicitVisibilityOutputBean outputBean = new ExplicitVisibilityOutputBean(
                this.getUserBeans(teamId),
                this.getGroupBeans(teamId)
        );

        return Response.ok(outputBean).build();
    }

    @GET
    @Path("/team/{teamId}")
    public Response getVisibility(@PathParam("teamId") int teamId) {
        TeamModel team = this.teamAOService.getTeam(teamId);
        if (team == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        // The team model is converted with the user repository because canUserSeeTeam takes the
        // domain team, not the stored model.
        boolean canUserSeeTeam = teamVisibilityService.canUserSeeTeam(userAuthenticationContext.getAuthenticatedUser(), team.toTeam(userRepository));
        if (!canUserSeeTeam) {
            SimpleErrorCollection error = new SimpleErrorCollection();
            error.addError("key", i18nResources.getText("tempo-teams.manage.service.no.team.view.manage.permission"), ErrorCollection.Reason.FORBIDDEN);
            return RestUtil.createErrorResponse(error, ErrorCollection.Reason.FORBIDDEN);
        }

        // After the visibility check the caller must also be able to manage the team. Both checks
        // fail with the same translated message and a FORBIDDEN error body, unlike the empty 403
        // responses of the PUT handlers.
        boolean canUserManageTeam = userCanManageTeam(teamId);
        if (!canUserManageTeam) {
            SimpleErrorCollection error = new SimpleErrorCollection();
            error.addError("key", i18nResources.getText("tempo-teams.manage.service.no.team.view.manage.permission"), ErrorCollection.Reason.FORBIDDEN);
            return RestUtil.createErrorResponse(error, ErrorCollection.Reason.FORBIDDEN);
        }

        // For example, a private team with one granted user and no groups gives isPublic false,
        // one user element and an empty groups list.
        TeamVisibilityBean bean = new TeamVisibilityBean(
                team.isPublic(),
                this.getUserBeans(teamId),
                this.getGroupBeans(teamId)
        );

        return Response.ok(bean).build();
    }

    @PUT
    @Path("/team/{teamId}")
    public Response setVisibility(
            @PathParam("teamId") int teamId,
            VisibilityBean visibilityBean
    ) {
        // Only the team manage permission is checked here; there is no global administrator path
        // as in setExplicitVisibility.
        boolean canUserManageTeam = userCanManageTeam(teamId);
        if (!canUserManageTeam) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }

        this.teamVisibilityService.setTeamPublic(teamId, visibilityBean.getIsPublic());

        // The response echoes the request bean as received, not a value read back from the
        // service.
        return Response.ok(visibilityBean).build();
    }

    /**
     * Asks for the global team administrator permission, identified by its string key, for the
     * authenticated user.
     */
    private boolean userIsTempoAdmin() {
        return tempoPermissionManager.hasUserGlobalPermission(
                "GLOBAL_TEMPO_TEAM_ADMINISTRATOR",
                userAuthenticationContext.getAuthenticatedUser()
        );
    }

    /**
     * Resolves TEAM_MANAGE for the authenticated user on the given team id; setExplicitVisibility,
     * getVisibility and setVisibility all call it.
     */
    private boolean userCanManageTeam(int teamId) {
        return teamPermissionResolver.hasUserTeamPermission(
                userAuthenticationContext.getAuthenticatedUser(), teamId, TempoPermission.TEAM_MANAGE
        );
    }

    /**
     * Each user the service returns becomes a UserBean carrying the avatar URL map from
     * UserAvatarService, in the order the service returns them.
     */
    private Collection<UserBean> getUserBeans(int teamId) {
        return this.teamVisibilityService.getExplicitVisibilityUsers(teamId)
                .stream()
                .map(user -> new UserBean(user, userAvatarService.getAvatarURLs(user)))
                .collect(Collectors.toList());
    }

    /**
     * Maps each explicitly granted group to a GroupBean holding only its name.
     */
    private Collection<GroupBean> getGroupBeans(int teamId) {
        return this.teamVisibilityService.getExplicitVisibilityGroups(teamId)
                .stream()
                .map(GroupBean::new)
                .collect(Collectors.toList());
    }

    /**
     * Returns a shared immutable empty list for null and otherwise returns the given collection
     * itself.
     */
    private Collection<String> emptyIfNull(Collection<String> coll) {
        return coll == null ? Collections.<String>emptyList() : coll;
    }
}
