/*
 * REST endpoints under permissionGroups. One part lets callers create, read, update and delete a
 * team's permission groups through PermissionGroupAdminService. The other part answers what the
 * authenticated user may do, using TeamPermissionResolver. Group endpoints convert between
 * TeamPermissionGroupBean and the service types, and add avatar URLs to responses through
 * UserAvatarService. Permission endpoints check their input with parseDate and parsePermission,
 * which throw ServiceException with VALIDATION_FAILED for malformed dates or unknown permission
 * keys.
 */
package com.pridedor.pgp.rest;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.pgp.EffectiveUserPermissions;
import com.pridedor.pgp.TeamPermissionResolver;
import com.pridedor.pgp.TempoPermission;
import com.pridedor.pgp.UserMemberPermissions;
import com.pridedor.pgp.services.DisplayPermissionGroup;
import com.pridedor.pgp.services.PermissionGroupAdminService;
import com.pridedor.pgp.services.TeamMembership;
import com.pridedor.pgp.services.TeamMemberships;
import com.pridedor.platform.api.service.ServiceException;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.api.user.UserAvatarService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.atlassian.jira.util.ErrorCollection.Reason.VALIDATION_FAILED;
import static java.lang.String.format;

@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Component
@Path("permissionGroups")
public class PermissionGroupResource {
    private final UserAvatarService userAvatarService;
    private final PermissionGroupAdminService permissionGroupAdminService;
    private final TeamPermissionResolver teamPermissionResolver;
    private final UserAuthenticationContext userAuthenticationContext;

    @Autowired
    public PermissionGroupResource(
        UserAvatarService userAvatarService,
        PermissionGroupAdminService permissionGroupAdminService,
        TeamPermissionResolver teamPermissionResolver,
        UserAuthenticationContext userAuthenticationContext
    ) {
        this.userAvatarService = userAvatarService;
        this.permissionGroupAdminService = permissionGroupAdminService;
        this.teamPermissionResolver = teamPermissionResolver;
        this.userAuthenticationContext = userAuthenticationContext;
    }

    @Path("/team/{teamId}")
    @GET
    public Response getPermissionGroupsForTeam(@PathParam("teamId") Integer teamId) {
        // One response bean is built per group, in the order the service returns them.
        Collection<DisplayPermissionGroup> permissionGroups = permissionGroupAdminService.getByTeam(teamId);
        Collection<TeamPermissionGroupBean> teamPermissionGroupBeans = Lists.newArrayList();
        for (DisplayPermissionGroup permissionGroup : permissionGroups) {
            TeamPermissionGroupBean bean = new TeamPermissionGroupBean.Builder(userAvatarService).from(permissionGroup).build();
            teamPermissionGroupBeans.add(bean);
        }
        return Response.ok(teamPermissionGroupBeans).build();
    }

    @Path("/team/{teamId}")
    @POST
    public Response createPermissionGroupForTeam(@PathParam("teamId") Integer teamId, TeamPermissionGroupBean bean) {
        // The team id is passed into asPermissionGroup so the checked permission keys are attached
        // to the team in the path; the group id, if any, comes from the body.
        DisplayPermissionGroup permissionGroup = permissionGroupAdminService.create(teamId, bean.asPermissionGroup(teamId));
        TeamPermissionGroupBean newBean = new TeamPermissionGroupBean.Builder(userAvatarService).from(permissionGroup).build();
        return Response.ok(newBean).build();
    }

    @Path("/team/{teamId}")
    @PUT
    public Response updatePermissionGroupForTeam(@PathParam("teamId") Integer teamId, TeamPermissionGroupBean bean) {
        // The group to update is identified by the id in the body; only the team comes from the
        // path.
        DisplayPermissionGroup permissionGroup = permissionGroupAdminService.update(teamId, bean.asPermissionGroup(teamId));
        TeamPermissionGroupBean newBean = new TeamPermissionGroupBean.Builder(userAvatarService).from(permissionGroup).build();
        return Response.ok(newBean).build();
    }

    @Path("/team/{teamId}/{permissionGroupId}")
    @DELETE
    public Response deletePermissionGroupForTeam(@PathParam("teamId") Integer teamId, @PathParam("permissionGroupId") Integer permissionGroupId) {
        // The service takes the team id first and then the group id; success answers 204 with no
        // body.
        permissionGroupAdminService.delete(teamId, permissionGroupId);
        return Response.noContent().build();
    }

    @Path("/myPermissions/")
    @POST
    public Response getUserPermissionsForPeriod(UserPeriodPermissionsInputBean userPeriodBean) {
        // A blank or missing value becomes null rather than an error; only a malformed value is
        // rejected.
        LocalDate from = parseDate(userPeriodBean.getFrom(), "from");
        LocalDate to = parseDate(userPeriodBean.getTo(), "to");
        List<String> users = userPeriodBean.getUsers();
        // The output bean is created from the requested user list even when that list is empty or
        // null, so such a request still gets a bean back, just with no period permissions added.
        UserPeriodPermissionsOutputBean bean = new UserPeriodPermissionsOutputBean(users);
        if (CollectionUtils.isNotEmpty(users)) {
            Map<TeamMembership, Set<TempoPermission>> permissionsByMembership = Maps.newHashMap();
            // Permissions the authenticated user holds over other members, resolved once and
            // reused for every permission below.
            UserMemberPermissions memberPermissions = teamPermissionResolver.getUserPermissionsForMembers(userAuthenticationContext.getAuthenticatedUser());
            for (TempoPermission permission: TempoPermission.values()) {
                // The range runs from "from" up to but not including "to", so memberships that
                // only touch the "to" day are not counted.
                TeamMemberships memberships = memberPermissions.getMembershipsCoveredByPermission(permission, LocalDateRange.withEndExclusive(from, to));
                for (TeamMembership membership : memberships.getMemberships()) {
                    // Keeps only memberships of the requested users; the lookup is a linear
                    // List.contains.
                    if (users.contains(membership.getUserkey())) {
                        // Merges by TeamMembership equality. A membership covered by two
                        // permissions yields one entry holding both, so each membership appears
                        // once with its full permission set.
                        permissionsByMembership
                            .computeIfAbsent(membership, m -> Sets.newHashSet())
                            .add(permission);
                    }
                }
            }
            for (Map.Entry<TeamMembership, Set<TempoPermission>> entry: permissionsByMembership.entrySet()) {
                bean.addPeriodPermissions(entry.getKey(), entry.getValue());
            }
        }
        return Response.ok(bean).build();
    }

    @Path("/myPermissions/teams/")
    @GET
    public Response getTeamPermissions() {
        // Permissions are resolved per team for the current user and passed to the bean, which
        // groups them by team id.
        EffectiveUserPermissions effectiveUserPermissions =
            teamPermissionResolver.getTeamIdsWithPermission(userAuthenticationContext.getAuthenticatedUser());
        return Response.ok(new TeamPermissionsOutputBean(effectiveUserPermissions)).build();
    }

    @Path("/myPermissions/teams/")
    @POST
    public Response hasPermissionsInAnyTeam(PermissionListInputBean permissionBean) {
        // The body is checked before its permissions list is iterated.
        ServiceException.checkNotNull(permissionBean);
        Set<TempoPermission> grantedPermissions = Sets.newHashSet();
        TempoUser user = userAuthenticationContext.getAuthenticatedUser();
        EffectiveUserPermissions effectiveUserPermissions =
            teamPermissionResolver.getTeamIdsWithPermission(user);
        // One unknown key fails the whole request instead of being skipped; repeated keys collapse
        // in the set.
        for (String requestedPermission : permissionBean.permissions) {
            TempoPermission tempoPermission = parsePermission(requestedPermission);
            if (effectiveUserPermissions.hasPermissionInAnyTeam(tempoPermission)) {
                grantedPermissions.add(tempoPermission);
            }
        }
        PermissionCollectionBean outputBean = new PermissionCollectionBean(grantedPermissions);
        return Response.ok(outputBean).build();
    }

    @Path("/myPermissions/users/")
    @POST
    public Response getAllAffectedUserPermissions(PermissionListInputBean permissionBean) {
        UserMemberPermissions memberPermissions = teamPermissionResolver.getUserPermissionsForMembers(userAuthenticationContext.getAuthenticatedUser());
        // A blank date gives null, which selects the unbounded range below instead of a single
        // day.
        LocalDate date = parseDate(permissionBean.getDate(), "date");
        Map<String, Collection<String>> usersByPermission = Maps.newHashMap();
        for (String permissionKey : permissionBean.getPermissions()) {
            Collection<String> memberKeys = memberPermissions.getMemberKeysCoveredByPermission(
                parsePermission(permissionKey), date != null ? LocalDateRange.oneDay(date) : LocalDateRange.unbounded());
            // Keyed by the raw requested string, so a key sent twice overwrites its own identical
            // entry.
            usersByPermission.put(permissionKey, memberKeys);
        }
        return Response.ok(new PermissionListOutputBean(usersByPermission)).build();
    }

    /**
     * Blank means null, empty or whitespace only; other input must be a date string that Joda's
     * LocalDate.parse accepts, or it turns into a validation error naming the parameter.
     */
    private static LocalDate parseDate(String date, String paramName) {
        if (StringUtils.isNotBlank(date)) {
            try {
                return LocalDate.parse(date);
            } catch (IllegalArgumentException e) {
                throw new ServiceException(format("Bad date format in '%s' parameter", paramName), VALIDATION_FAILED);
            }
        }
        return null;
    }

    private TempoPermission parsePermission(String permissionKey) {
        // TempoPermission.get yields null for an unknown key, and that null is turned into a
        // validation error here.
        TempoPermission permission = TempoPermission.get(permissionKey);
        if (permission == null) {
            throw new ServiceException("Invalid permission key", VALIDATION_FAILED);
        }
        return permission;
    }
}
