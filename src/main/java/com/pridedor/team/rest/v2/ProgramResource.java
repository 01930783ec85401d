/*
 * Exposes create, list, read, update and delete operations for programs over JSON, handing storage
 * to ProgramService and team assignment to TeamService. Requests name teams loosely, and
 * getTeamsByName resolves them. The manager is resolved through findTempoUser, by key first and
 * then by name. A successful create or update ends by calling getProgram, so the reply has the
 * same shape as a read, including each team's links. Service outcomes that are not valid are
 * turned into error responses through RestUtil.
 */
package com.pridedor.team.rest.v2;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.service.RestUtil;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.api.Program;
import com.pridedor.team.api.ProgramService;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamImpl;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.api.link.TeamLink;
import com.pridedor.team.api.link.TeamLinkService;
import com.pridedor.team.rest.v1.TeamBean;
import com.pridedor.team.service.ProgramImpl;
import com.pridedor.team.service.TeamsAvatarManager;

import java.util.Collection;
import java.util.List;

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

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Path("/program")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes({ MediaType.APPLICATION_JSON })
public class ProgramResource {
   private final ProgramService         programService;
   private final UserRepository         userRepository;
   private final TeamService            teamService;
   private final TeamLinkService        teamLinkService;
   private final TeamsAvatarManager     teamsAvatarManager;
   private final I18nResources          i18nResources;

   @Autowired
   public ProgramResource(final ProgramService programService,
                          final UserRepository userRepository,
                          final TeamService teamService,
                          final TeamLinkService teamLinkService,
                          final TeamsAvatarManager teamsAvatarManager,
                          final I18nResources i18nResources) {

      this.programService = programService;
      this.userRepository = userRepository;
      this.teamService = teamService;
      this.teamLinkService = teamLinkService;
      this.teamsAvatarManager = teamsAvatarManager;
      this.i18nResources = i18nResources;
   }

   // A manager in the body is resolved to a TempoUser before delegating; without one, the program
   // is created with a null manager.
   @POST
   public Response createProgram(final ProgramBean programBean) {
      TempoUser manager = null;
      if (programBean.getManager() != null) {
         manager = findTempoUser(programBean.getManager());
       }

      return createProgram(programBean, manager);
   }

   // Team names are checked before anything is stored, so an unknown name stores nothing. A
   // failure while attaching a team deletes the newly created program and returns that team's
   // error.
   public Response createProgram(final ProgramBean programBean, final TempoUser manager) {
      List<Team> teams = Lists.newArrayList();
      if (programBean.getTeams() != null) {
         teams.addAll(getTeamsByName(programBean.getTeams()));
         // getTeamsByName drops names it cannot find, so a shorter result means at least one name
         // was unknown. For example, three names with one typo give two teams and a validation
         // error. Repeated valid names each resolve, so they pass this check.
         if (teams.size() != programBean.getTeams().size()) {
            ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("name", i18nResources.getText("tempo-teams.team.not.found"));
            return RestUtil.createErrorResponse(errorCollection, ErrorCollection.Reason.VALIDATION_FAILED);
         }
      }
      
      ProgramImpl.Builder builder = new ProgramImpl.Builder();
      builder.name(programBean.getName());
      builder.manager(manager);
      // Only name and manager go into the new program; teams are attached afterwards because they
      // need the generated program id.
      ServiceOutcome<Program> postResult = programService.createProgram(builder.build());

      if (postResult.isValid()) {
          int programId = postResult.getReturnedValue().getId();
          if (!teams.isEmpty()) {
              for (Team team : teams) {
                  // Set program on existing team
                  ServiceResult teamResult = teamService.setProgram(team.getId(), programId);
                  if (!teamResult.isValid()) {
                      programService.deleteProgram(programId);
                      return RestUtil.createErrorResponse(teamResult);
                  }
              }
          }
         // Re-reads the stored program so the reply includes the attached teams and their links.
         return getProgram(programId);
      }
      else {
         return RestUtil.createErrorResponse(postResult.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
      }
   }

   // Looks each bean up by name only and rebuilds the found team through TeamImpl.Builder. Beans
   // whose lookup is not valid are skipped silently, and the result keeps the request order.
   private List<Team> getTeamsByName(Collection<TeamBean> teamBeans) {
      List<Team> teams = Lists.newArrayList();
      for (TeamBean team : teamBeans) {
          ServiceOutcome<Team> teamServiceOutcome = teamService.getTeamByName(team.getName());
          if (teamServiceOutcome.isValid()) {
              teams.add(new TeamImpl.Builder(teamServiceOutcome.get()).build());
          }
      }
      return teams;
   }

   @GET
   public Response getPrograms() {
      ServiceOutcome<Collection<Program>> getResult = programService.getPrograms();

      if (getResult.isValid()) {
         List<ProgramBean> programBeans = Lists.newArrayList();
         for (Program program : getResult.getReturnedValue()) {
            ProgramBean bean = new ProgramBean(
                program.getId(),
                program.getName(),
                program.getTempoManager() != null ? createManagerBean(program.getTempoManager()) : null,
                Lists.newArrayList(Collections2.transform(programService.getProgramTeams(program).getReturnedValue(), TEAM_TO_BEAN)));
            programBeans.add(bean);
         }
         return Response.ok(programBeans).build();
      }
      else {
         return RestUtil.createErrorResponse(getResult);
      }
   }

   @GET
   @Path("{id}")
   public Response getProgram(@PathParam("id") final int id) {
      ServiceOutcome<Program> getResult = programService.getProgram(id);

      if (getResult.isValid()) {
         ServiceOutcome<Collection<Team>> programTeamsResult = programService.getProgramTeams(getResult.get());
         List<TeamBean> teams = Lists.newArrayList();
         // If the team lookup is not valid, the program is still returned, with an empty team
         // list.
         if (programTeamsResult.isValid()) {
             Collection<Team> teamResult = programTeamsResult.getReturnedValue();
             for (Team team : teamResult) {
                 ServiceOutcome<Collection<TeamLink>> links = teamLinkService.getLinks(team.getId());
                 // A team whose links cannot be read is still listed, just without link data.
                 if (links.isValid()) {
                     List<TeamLinkBean> teamLinkBeans = Lists.newArrayList();
                     for (TeamLink teamLink : links.getReturnedValue()) {
                         teamLinkBeans.add(new TeamLinkBean(teamLink));
                     }
                     teams.add(new TeamBean(team, teamLinkBeans));
                 } else {
                     teams.add(new TeamBean(team));
                 }
             }
         }
         
         ProgramBean bean = new ProgramBean(
             getResult.getReturnedValue().getId(),
             getResult.getReturnedValue().getName(),
             getResult.getReturnedValue().getTempoManager() != null ? createManagerBean(getResult.getReturnedValue().getTempoManager()) : null,
             teams
         );
         return Response.ok(bean).build();
      }
      else {
         return RestUtil.createErrorResponse(getResult);
      }
   }

   @PUT
   @Path("{id}")
   public Response updateProgram(@PathParam("id") final int id, final ProgramBean programBean) {
      ServiceOutcome<Program> getResult = programService.getProgram(id);

      if (getResult.isValid()) {
         Program currentProgram = getResult.getReturnedValue();
         ProgramImpl.Builder updatedProgramBuilder = new ProgramImpl.Builder(currentProgram);

         updatedProgramBuilder.name(programBean.getName());
         updatedProgramBuilder.manager(findTempoUser(programBean.getManager()));

         ServiceOutcome<Program> updateResult = programService.updateProgram(updatedProgramBuilder.build());

         if (updateResult.isValid()) {
            if (programBean.getTeams() != null) {
               for (Team team : getTeamsByName(programBean.getTeams())) {
                   // Returns at the first failing assignment; the saved program update and any
                   // earlier assignments stay in place.
                   ServiceResult result = teamService.setProgram(team.getId(), id);
                   if (!result.isValid()) {
                       return RestUtil.createErrorResponse(result);
                   }
               }
            }
             return getProgram(updateResult.getReturnedValue().getId());
         }
         else {
             return RestUtil.createErrorResponse(updateResult);
         }
      }
      else {
         return RestUtil.createErrorResponse(getResult);
      }
   }

   // A non-empty key takes precedence over the name; with neither, or with a null bean, the result
   // is null.
   private TempoUser findTempoUser(UserBean teamManager) {
      if (teamManager != null) {
          if (StringUtils.isNotEmpty(teamManager.getKey())) {
              return userRepository.getUserByKeyEvenWhenUnknown(teamManager.getKey());
          }
          else if (StringUtils.isNotEmpty(teamManager.getName())) {
              return userRepository.getUserByNameEvenWhenUnknown(teamManager.getName());
          }
      }
      return null;
  }

   @DELETE
   @Path("{id}")
   public Response deleteProgram(@PathParam("id") int id) {
      ServiceResult result = programService.deleteProgram(id);

      if (result.isValid()) {
         return Response.ok().build();
      }
      else {
         return RestUtil.createErrorResponse(result);
      }
   }

   // Pairs the manager with its avatar map from TeamsAvatarManager, returning null for a null
   // manager.
   private UserBean createManagerBean(TempoUser manager) {
      return manager != null ? new UserBean(manager, teamsAvatarManager.getAvatarMap(manager)): null;
  }

   // Maps a team to a TeamBean without links, used for the listing in getPrograms.
   private final Function<Team, TeamBean> TEAM_TO_BEAN = new Function<Team, TeamBean>() {
      @Override
      public TeamBean apply(final Team team) {
         return new TeamBean(team);
      }
   };
}
