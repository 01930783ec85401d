/*
 * Exposes REST endpoints under workingdays that read and change which workload and holiday schemes
 * users belong to. Each read looks up a user by name and asks the workload service and the holiday
 * service for that user's scheme. It then wraps both schemes, with the user's avatar map, in a
 * WorkingDaysBean. The team listing repeats this for each active member and skips members lacking
 * either scheme, while the single-user read answers not-found in that case. The update validates
 * the body, moves the user into both schemes and then answers with the same view as the
 * single-user read.
 */
package com.pridedor.team.rest.v2;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.collect.Lists;
import com.pridedor.core.holiday.api.HolidayScheme;
import com.pridedor.core.holiday.api.HolidayService;
import com.pridedor.core.workload.api.WorkloadScheme;
import com.pridedor.core.workload.api.WorkloadService;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.service.RestUtil;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.service.TeamsAvatarManager;
import com.pridedor.team.service.util.TeamsConstants;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;

@Path ("workingdays")
@Consumes (MediaType.APPLICATION_JSON)
@Produces (MediaType.APPLICATION_JSON)
public class WorkingDaysResource {
    private final WorkloadService workloadService;
    private final HolidayService holidayService;
    private final TeamService teamService;
    private final UserRepository userRepository;
    private final TeamsAvatarManager teamsAvatarManager;
    private final I18nResources i18nResources;

    @Autowired
    public WorkingDaysResource(final WorkloadService workloadService,
            final HolidayService holidayService,
            final TeamService teamService,
            final UserRepository userRepository,
            final TeamsAvatarManager teamsAvatarManager,
            final I18nResources i18nResources) {
        this.workloadService = workloadService;
        this.holidayService = holidayService;
        this.teamService = teamService;
        this.userRepository = userRepository;
        this.teamsAvatarManager = teamsAvatarManager;
        this.i18nResources = i18nResources;
    }

    @GET
    public Response getAllSchemesForTeamMembers(@QueryParam("teamId") final int teamId) {
        // Membership is evaluated for today's date; an invalid outcome becomes a validation-failed
        // error response instead of an empty list.
        final ServiceOutcome<Collection<TeamMember>> outcome = teamService.getActiveUsers(teamId, true, LocalDate.now());

        if (!outcome.isValid()) {
            return RestUtil.createErrorResponse(outcome.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        List<WorkingDaysBean> workingDaysBeans = Lists.newArrayList();
        for (TeamMember teamMember : outcome.getReturnedValue()) {
            TempoUser user = userRepository.getUserByName(teamMember.getMemberName());
            WorkloadScheme wlOutcome = workloadService.getUserScheme(user);
            // A member with no workload scheme, or with an invalid holiday outcome, is silently
            // left out, so the list can be shorter than the team or even empty.
            if (wlOutcome == null) {
                continue;
            }
            ServiceOutcome<HolidayScheme> hdOutcome = holidayService.getUserScheme(user);
            if (!hdOutcome.isValid()) {
                continue;
            }

            workingDaysBeans.add(new WorkingDaysBean(new UserBean(user, teamsAvatarManager.getAvatarMap(user)),
                    new SchemeBean(wlOutcome),
                    new SchemeBean(hdOutcome.getReturnedValue())));
        }
        // An empty list is still returned with 200 OK.
        return Response.ok(workingDaysBeans).build();
    }

    @GET
    @Path ("{userName}")
    public Response getSchemesForMember(@PathParam ("userName") String userName) {
        TempoUser user = userRepository.getUserByName(userName);
        // Both scheme lookups run before either result is checked. An unknown user, a missing
        // workload scheme and an invalid holiday outcome all collapse into the same not-found
        // response.
        if (user != null) {
            WorkloadScheme wlOutcome = workloadService.getUserScheme(user);
            ServiceOutcome<HolidayScheme> hdOutcome = holidayService.getUserScheme(user);
            if (wlOutcome != null && hdOutcome.isValid()) {
                WorkingDaysBean workingDaysBean = new WorkingDaysBean(new UserBean(user, teamsAvatarManager.getAvatarMap(user)),
                        new SchemeBean(wlOutcome),
                        new SchemeBean(hdOutcome.getReturnedValue()));
                return Response.ok(workingDaysBean).build();
            }
        }
        return getNotFoundResponse();
    }

    @PUT
    @Path("{userName}")
    public Response updateSchemesForMember(@PathParam("userName") String userName, WorkingDaysBean bean) {
        // Validation runs before the user lookup, so a bad body yields a validation error even
        // when the user does not exist.
        ErrorCollection errors = validateBean(bean);

        if (errors.hasAnyErrors()) {
            return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.VALIDATION_FAILED);
        }
        TempoUser user = userRepository.getUserByName(userName);
        if (user != null) {
            // The workload move's result is not checked, and it is issued before the holiday move.
            // If the holiday move then fails, its error is returned after the workload call has
            // already been made.
            workloadService.moveMemberToScheme(user, bean.getWorkloadScheme().getId());
            ServiceResult hdResult = holidayService.moveMemberToScheme(user, bean.getHolidayScheme().getId());
            if (!hdResult.isValid()) {
                return RestUtil.createErrorResponse(hdResult);
            }
            // Re-reads through the GET handler so the response shows the schemes as the services
            // report them after the moves, or not-found if either is now missing.
            return getSchemesForMember(userName);
        }
        return getNotFoundResponse();
    }

    // Checks both schemes rather than stopping at the first problem, so one response can report
    // both fields. A scheme is rejected when it is absent or when its id equals
    // TeamsConstants.INVALID_SCHEME.
    private ErrorCollection validateBean(WorkingDaysBean bean) {
        ErrorCollection errors = new SimpleErrorCollection();

        if (bean.getHolidayScheme() == null || bean.getHolidayScheme().getId() == TeamsConstants.INVALID_SCHEME) {
            errors.addError("holidayScheme", getText("tempo-teams.error.invalid.holiday.scheme"), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        if (bean.getWorkloadScheme() == null || bean.getWorkloadScheme().getId() == TeamsConstants.INVALID_SCHEME) {
            errors.addError("workloadScheme", getText("tempo-teams.error.invalid.workload.scheme"), ErrorCollection.Reason.VALIDATION_FAILED);
        }
        return errors;
    }

    // Shared by both user-level endpoints; the message text comes from the i18n resources.
    private Response getNotFoundResponse() {
        ErrorCollection errors = new SimpleErrorCollection();
        errors.addError("user", getText("tempo-teams.error.invalid.user"), ErrorCollection.Reason.NOT_FOUND);
        return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.NOT_FOUND);
    }

    private String getText(String i18nString) {
        return i18nResources.getText(i18nString);
    }
}
