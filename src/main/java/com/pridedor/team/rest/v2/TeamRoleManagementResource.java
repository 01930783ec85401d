/*
 * Serves REST endpoints under the role path to list, read, create, update and delete team roles,
 * to pick the default role, and to list the members who hold a role over a date range. Each
 * handler calls TeamRoleService or TeamService, turns an invalid outcome into an error response
 * with a chosen reason, and maps returned roles to TeamRoleBean through ROLE_TO_BEAN. Request
 * bodies arrive as TeamRoleBean, and the create and update handlers turn them into the service
 * model through TeamRoleImpl.Builder, setting the id themselves rather than taking it from the
 * body.
 */
package com.pridedor.team.rest.v2;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.service.RestUtil;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.api.role.TeamRole;
import com.pridedor.team.api.role.TeamRoleService;
import com.pridedor.team.rest.util.TempoTeamsRestHelper;
import com.pridedor.team.service.role.TeamRoleImpl;

import java.text.ParseException;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import static com.pridedor.core.view.api.DateUtils.isDurationValid;
import static com.pridedor.core.view.api.DateUtils.stringToLocalDate;
import static com.pridedor.platform.api.service.RestUtil.createErrorResponse;
import static org.apache.commons.lang3.tuple.Pair.of;

@Path("role")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@PublicApi
public class TeamRoleManagementResource {
    /**
     * Collaborators set once by the constructor: i18nResources supplies the date error texts,
     * tempoTeamsRestHelper the member-to-bean function, teamService the member lookup, and
     * teamRoleService every role operation.
     */
    private final I18nResources i18nResources;
    private final TeamRoleService teamRoleService;
    private final TempoTeamsRestHelper tempoTeamsRestHelper;
    private final TeamService teamService;

    @Autowired
    public TeamRoleManagementResource(I18nResources i18nResources,
                                      TeamRoleService teamRoleService,
                                      TempoTeamsRestHelper tempoTeamsRestHelper,
                                      TeamService teamService) {
        this.i18nResources = i18nResources;
        this.teamRoleService = teamRoleService;
        this.tempoTeamsRestHelper = tempoTeamsRestHelper;
        this.teamService = teamService;
    }

    @GET
    public Response getRoles() {
        ServiceOutcome<Collection<TeamRole>> teamRolesOutcome = teamRoleService.getTeamRoles();
        if (!teamRolesOutcome.isValid()) {
            return createErrorResponse(teamRolesOutcome.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // A TreeSet orders the beans by TeamRoleBean.compareTo, so the default role is listed
        // first; non-default roles whose names the Collator rates equal count as one element, and
        // only the first one added is kept.
        return Response.ok(Sets.newTreeSet(Collections2.transform(teamRolesOutcome.getReturnedValue(), ROLE_TO_BEAN))).build();
    }

    @GET
    @Path("{id}")
    public Response getRole(@PathParam("id") int id) {
        ServiceOutcome<TeamRole> teamRoleOutcome = teamRoleService.getTeamRole(id);
        if (!teamRoleOutcome.isValid()) {
            return createErrorResponse(teamRoleOutcome.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        return Response.ok(ROLE_TO_BEAN.apply(teamRoleOutcome.getReturnedValue())).build();
    }

    @PUT
    @Path("setdefault")
    public Response setDefaultRole(final TeamRoleBean teamRole) {
        // Only the id of the body is read; its name and default flag are ignored, and the caller
        // gets back the role that the service returns.
        ServiceOutcome<TeamRole> teamRoleOutcome = teamRoleService.setDefaultTeamRole(teamRole.getId());
        if (!teamRoleOutcome.isValid()) {
            return createErrorResponse(teamRoleOutcome.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        return Response.ok(ROLE_TO_BEAN.apply(teamRoleOutcome.getReturnedValue())).build();
    }

    @POST
    public Response createRole(TeamRoleBean teamRole) {
        // A new role has no id yet, so an id in the body is dropped and cannot pass for the role
        // whose name it repeats.
        TeamRoleImpl.Builder builder = new TeamRoleImpl.Builder(teamRole).id(0);
        ServiceOutcome<TeamRole> teamRoleOutcome = teamRoleService.createTeamRole(builder.build());
        if (!teamRoleOutcome.isValid()) {
            return createErrorResponse(teamRoleOutcome.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        return Response.ok(ROLE_TO_BEAN.apply(teamRoleOutcome.getReturnedValue())).build();
    }

    @DELETE
    @Path("{id}")
    public Response deleteRole(@PathParam("id") int id) {
        // Looks the role up first so that an unknown id is reported as NOT_FOUND; only a role that
        // exists reaches the delete, whose failures are reported as VALIDATION_FAILED.
        ServiceOutcome<TeamRole> teamRoleOutcome = teamRoleService.getTeamRole(id);
        if (!teamRoleOutcome.isValid()) {
            return createErrorResponse(teamRoleOutcome.getErrorCollection(), ErrorCollection.Reason.NOT_FOUND);
        }

        ServiceResult result = teamRoleService.deleteTeamRole(id);
        if (!result.isValid()) {
            return createErrorResponse(result.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        return Response.ok().build();
    }

    @PUT
    @Path("{id}")
    public Response updateRole( @PathParam("id") int id, TeamRoleBean teamRole) {
        // The path id replaces any id in the body, so the URL alone chooses which role is updated.
        TeamRoleImpl.Builder builder = new TeamRoleImpl.Builder(teamRole).id(id);
        ServiceOutcome<TeamRole> teamRoleOutcome = teamRoleService.updateTeamRole(builder.build());
        if (!teamRoleOutcome.isValid()) {
            return createErrorResponse(teamRoleOutcome.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        return Response.ok(ROLE_TO_BEAN.apply(teamRoleOutcome.getReturnedValue())).build();
    }

    /**
     * Wraps each TeamRole in a new TeamRoleBean; used for single results and, through
     * Collections2.transform, for lists.
     */
    private Function<TeamRole, TeamRoleBean> ROLE_TO_BEAN = new Function<TeamRole, TeamRoleBean>() {
        @Override
        public TeamRoleBean apply(@Nullable TeamRole input) {
            return new TeamRoleBean(input);
        }
    };

    /**
     * Returns the members who hold the given role between from and to, as beans made by
     * TempoTeamsRestHelper.MEMBER_TO_BEAN.
     */
    @GET
    @Path("{id}/members")
    public Response getTeamMembersByRole(@PathParam("id") int teamRoleId, @Nonnull @QueryParam("from") String from, @Nonnull @QueryParam("to") String to) {

        ErrorCollection errors = new SimpleErrorCollection();

        // Only records the error and carries on; the entry is sent along with whichever later
        // check fails, so that response then carries two errors.
        if (StringUtils.isBlank(from) || StringUtils.isBlank(to)) {
            errors.addError("dates", i18nResources.getText("tempo-teams.error.dates.invalid"), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        LocalDateRange dateRange;
        try {
            // The to date is passed as the inclusive end, and the duration check below is given
            // the range's exclusive end from getEndExclusive.
            dateRange = LocalDateRange.withEndInclusive(stringToLocalDate(from), stringToLocalDate(to));
            if (!isDurationValid(of(dateRange.getStartInclusive(), dateRange.getEndExclusive()))) {
                errors.addError("dates", i18nResources.getText("tempo-teams.error.dates.invalid"), ErrorCollection.Reason.VALIDATION_FAILED);
                  return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.VALIDATION_FAILED);
            }
        } catch (ParseException e) {
            // A from or to that stringToLocalDate cannot parse ends the request here with a
            // dateFormat error, added after any blank-date entry already recorded.
            errors.addError("dateFormat", i18nResources.getText("tempo-teams.error.dateformat.ansi"), ErrorCollection.Reason.VALIDATION_FAILED);
            return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // Reached only with a parsed range whose duration passed the check; a failing member
        // lookup is reported as NOT_FOUND.
        ServiceOutcome<Collection<TeamMember>> teamMemberOutcome = teamService.getTeamMembersByRole(dateRange, teamRoleId);

        if(!teamMemberOutcome.isValid()) {
            return createErrorResponse(teamMemberOutcome.getErrorCollection(), ErrorCollection.Reason.NOT_FOUND);
        }

        // Collections2.transform returns a lazy view, so each member is turned into a bean only
        // when the response entity is serialised.
        return Response.ok(Collections2.transform(teamMemberOutcome.getReturnedValue(), tempoTeamsRestHelper.MEMBER_TO_BEAN)).build();
    }
}
