/*
 * Exposes team list, read, create, update and delete operations as JSON under the team path. The
 * write handlers turn request beans into a TeamImpl through its builder, resolve the lead key to a
 * user and the program id to a Program, and pass the result to TeamService. Every handler maps the
 * service outcome either to a TeamBean or to an error response from RestUtil. Listing goes through
 * TeamVisibilityService for the current user, and the expand query values decide whether the lead
 * and the program are nested in each listed bean. Besides its injected services, the class keeps
 * only the mapping functions at its end.
 */
package com.pridedor.team.rest.v1;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.service.RestUtil;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.api.Program;
import com.pridedor.team.api.ProgramService;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamImpl;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.service.TeamsAvatarManager;
import com.pridedor.team.service.visibility.TeamVisibilityService;

import java.util.Collections;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Path("team")
@Consumes({"application/json"})
@Produces({"application/json"})
@PublicApi
public class TeamManagementResource {
    private final UserAuthenticationContext authenticationContext;
    private final TeamService teamService;
    private final ProgramService programService;
    private final TeamsAvatarManager teamsAvatarManager;
    private final I18nResources i18nResources;
    private final UserRepository userRepository;
    private final TeamVisibilityService teamVisibilityService;

    @Autowired
    public TeamManagementResource(UserRepository userRepository, UserAuthenticationContext authenticationContext, TeamService teamService, ProgramService programService, TeamsAvatarManager teamsAvatarManager, I18nResources i18nResources, TeamVisibilityService teamVisibilityService) {
        this.teamService = teamService;
        this.authenticationContext = authenticationContext;
        this.programService = programService;
        this.teamsAvatarManager = teamsAvatarManager;
        this.i18nResources = i18nResources;
        this.userRepository = userRepository;
        this.teamVisibilityService = teamVisibilityService;
    }

    @GET
    public Response getTeams(@QueryParam("expand") List<String> expandParams) {
        // Lists only the teams the current user may see, sorted by the teams' natural order.
        List<Team> teams = Lists.newArrayList(this.teamVisibilityService.getTeamsUserCanSee(this.authenticationContext.getAuthenticatedUser()));
        Collections.sort(teams);
        // Expansion needs the exact values leaduser or teamprogram; a missing list, or one holding
        // neither value, falls back to plain beans with no avatar lookups.
        if(expandParams != null && expandParams.size() > 0) {
            boolean expandLead = expandParams.contains("leaduser");
            boolean expandProgram = expandParams.contains("teamprogram");
            if(expandLead || expandProgram) {
                // Collections2.transform returns a lazy view, so each bean is built when the
                // response is serialized.
                return Response.ok(Collections2.transform(teams, this.teamToBeanExpandedMapper(expandLead, expandProgram))).build();
            }
        }

        return Response.ok(Collections2.transform(teams, TEAM_TO_BEAN)).build();
    }

    @Path("{id}")
    @GET
    @Produces({"application/json"})
    public Response getTeam(@PathParam("id") int id) {
        ServiceOutcome<Team> teamOutcome = this.teamService.getTeam(id);
        if(!teamOutcome.isValid()) {
            // A missing team is reported here as a validation failure, while deleteTeam reports
            // the same lookup failure as not found.
            return RestUtil.createErrorResponse(teamOutcome.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
        } else {
            // A single read always expands both the lead and the program.
            TeamBean bean = new TeamBean(teamOutcome.getReturnedValue(), this.teamsAvatarManager);
            return Response.ok(bean).build();
        }
    }

    @POST
    public Response createTeam(TeamBean team) {
        // A blank lead key creates the team without a lead.
        return this.createTeam(team, this.getTeamLead(team.getLead()));
    }

    // Only the id of the incoming program bean is used, and an unknown id stops creation before
    // TeamService is called.
    public Response createTeam(TeamBean team, TempoUser teamLead) {
        TeamImpl.Builder builder = (new TeamImpl.Builder()).name(team.getName()).summary(team.getSummary()).mission(team.getMission()).lead(teamLead).isPublic(team.getIsPublic());
        if(team.getTeamProgram() != null) {
            ServiceOutcome<Program> programOutcome = this.programService.getProgram(team.getTeamProgram().getId());
            if(!programOutcome.isValid()) {
                return RestUtil.createErrorResponse(this.getInvalidProgramError(), ErrorCollection.Reason.VALIDATION_FAILED);
            }

            builder.program(programOutcome.getReturnedValue());
        }

        ServiceOutcome<Team> result = this.teamService.createTeam(builder.build());
        // The created team is returned with lead and program expanded; a rejected team returns the
        // service's errors as a validation failure.
        return result.isValid()?Response.ok(this.TEAM_TO_BEAN_EXPANDED.apply(result.getReturnedValue())).build():RestUtil.createErrorResponse(result.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
    }

    @PUT
    @Path("{id}")
    public Response updateTeam(@PathParam("id") int id, TeamBean team) {
        return this.updateTeam(id, team, this.getTeamLead(team.getLead()));
    }

    public Response updateTeam(int id, TeamBean team, TempoUser teamLead) {
        TeamImpl.Builder builder = (new TeamImpl.Builder()).id(id);
        // Only the exact empty string is rejected here; a null or whitespace-only name goes on to
        // TeamService.
        if ("".equals(team.getName()))
            return RestUtil.createErrorResponse(this.getEmptyNameError(), ErrorCollection.Reason.VALIDATION_FAILED);

        builder.name(team.getName());
        // Mission, summary and lead are taken from the bean as they are, nulls included, while the
        // program is set only when the bean names one.
        builder.mission(team.getMission());
        builder.summary(team.getSummary());
        builder.lead(teamLead);
        if(team.getTeamProgram() != null) {
            ServiceOutcome<Program> programOutcome = this.programService.getProgram(team.getTeamProgram().getId());
            if(!programOutcome.isValid()) {
                return RestUtil.createErrorResponse(this.getInvalidProgramError(), ErrorCollection.Reason.VALIDATION_FAILED);
            }

            builder.program(programOutcome.getReturnedValue());
        }

        ServiceOutcome<Team> teamOutcome = this.teamService.updateTeam(builder.build());
        if(!teamOutcome.isValid()) {
            // Unlike the other handlers, passes the whole outcome and names no error reason.
            return RestUtil.createErrorResponse(teamOutcome);
        } else {
            TeamBean bean = new TeamBean(teamOutcome.getReturnedValue(), this.teamsAvatarManager);
            return Response.ok(bean).build();
        }
    }

    @DELETE
    @Path("{id}")
    public Response deleteTeam(@PathParam("id") int id) {
        // Looks the team up first so that an unknown id gives not found; a failing delete gives a
        // server error, and success gives an empty 200.
        ServiceOutcome<Team> teamServiceOutcome = this.teamService.getTeam(id);
        if(!teamServiceOutcome.isValid()) {
            return RestUtil.createErrorResponse(teamServiceOutcome.getErrorCollection(), ErrorCollection.Reason.NOT_FOUND);
        } else {
            ServiceOutcome result = this.teamService.deleteTeam(teamServiceOutcome.getReturnedValue());
            return result.isValid()?Response.ok().build():RestUtil.createErrorResponse(result.getErrorCollection(), ErrorCollection.Reason.SERVER_ERROR);
        }
    }

    // The lead is the user's key, as TeamBean writes it; null or blank keys give no lead.
    private TempoUser getTeamLead(String leadKey) {
        TempoUser lead = null;
        if(StringUtils.isNotBlank(leadKey)) {
            lead = this.userRepository.getUserByKeyEvenWhenUnknown(leadKey);
        }

        return lead;
    }

    private ErrorCollection getInvalidProgramError() {
        ErrorCollection errors = new SimpleErrorCollection();
        // Each error helper ties its message to the request field it concerns: program here, and
        // name in the helper below.
        errors.addError("program", this.i18nResources.getText("tempo-teams.program.service.error.invalid"), ErrorCollection.Reason.VALIDATION_FAILED);
        return errors;
    }

    private ErrorCollection getEmptyNameError() {
        ErrorCollection errors = new SimpleErrorCollection();
        errors.addError("name", this.i18nResources.getText("tempo-teams.admin.cf.error.blank.name"), ErrorCollection.Reason.VALIDATION_FAILED);
        return errors;
    }

    // The returned function captures both flags and reads the avatar manager from this resource
    // each time apply runs.
    private Function<Team, TeamBean> teamToBeanExpandedMapper(final boolean expandLead, final boolean expandProgram) {
        return new Function<Team, TeamBean>() {
            @Override
            public TeamBean apply(Team team) {
                return new TeamBean(team, TeamManagementResource.this.teamsAvatarManager, expandLead, expandProgram);
            }
        };
    }

    // Initialized before the constructor body sets teamsAvatarManager, which works because the
    // mapper reads that field only when apply runs.
    private final Function<Team, TeamBean> TEAM_TO_BEAN_EXPANDED = this.teamToBeanExpandedMapper(true, true);

    // Builds beans with no nested lead or program, so no avatar lookups are made.
    private final Function<Team, TeamBean> TEAM_TO_BEAN = new Function<Team, TeamBean>() {
        @Override
        public TeamBean apply(Team from) {
            return new TeamBean(from);
        }
    };
}
