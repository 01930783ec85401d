/*
 * Serves the JSON REST endpoints under "team": teams, their members and memberships, links between
 * teams and project or board scopes, and assigning a team to a program. Team list, get, create,
 * update and delete are forwarded to a v1 resource that the constructor builds; create and update
 * first turn the lead key into a user. The other endpoints call TeamService, TeamLinkService or
 * ProgramService. An invalid outcome becomes an error response with a chosen reason, and a valid
 * result is mapped to beans through TempoTeamsRestHelper or the two Function fields. Adding or
 * updating a member writes the member first and then the optional membership, and the reply is
 * built by reading the member back through getTeamMember.
 */
package com.pridedor.team.rest.v2;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.api.Program;
import com.pridedor.team.api.ProgramService;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamImpl;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.api.link.TeamLink;
import com.pridedor.team.api.link.TeamLinkService;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.api.member.TeamMembership;
import com.pridedor.team.rest.util.TempoTeamsRestHelper;
import com.pridedor.team.rest.v1.TeamBean;
import com.pridedor.team.service.TeamsAvatarManager;
import com.pridedor.team.service.member.TeamMemberBuilder;
import com.pridedor.team.service.member.TeamMembershipBuilder;
import com.pridedor.team.service.util.TempoTeamsGroupManager;
import com.pridedor.team.service.visibility.TeamVisibilityService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;

import static com.pridedor.platform.api.service.RestUtil.createErrorResponse;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.isNotEmpty;

/**
 * Every path below is relative to the "team" root, and request and response bodies are JSON.
 */
@Path("team")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@PublicApi
public class TeamManagementResource {
    private static final Logger log = Logger.getLogger(TeamManagementResource.class);

    // Team CRUD is forwarded to this v1 resource. The constructor creates it from its own
    // arguments rather than having it injected, so each instance of this class holds its own v1
    // instance.
    private final com.pridedor.team.rest.v1.TeamManagementResource v1TeamManagementResource;
    private final I18nResources i18nResources;
    private final TeamService teamService;
    private final TeamLinkService teamLinkService;
    private final TempoTeamsRestHelper tempoTeamsRestHelper;
    private final ProgramService programService;
    private final UserRepository userRepository;
    private final TempoTeamsGroupManager tempoTeamsGroupManager;

    // The visibility service, authentication context and avatar manager are only handed to the v1
    // resource. The remaining collaborators are also kept in fields for this class's own
    // endpoints.
    @Autowired
    public TeamManagementResource(I18nResources i18nResources,
                                  TeamService teamService,
                                  TeamLinkService teamLinkService,
                                  TempoTeamsRestHelper tempoTeamsRestHelper,
                                  ProgramService programService,
                                  UserRepository userRepository,
                                  TempoTeamsGroupManager tempoTeamsGroupManager,
                                  TeamVisibilityService teamVisibilityService,
                                  UserAuthenticationContext authenticationContext,
                                  TeamsAvatarManager teamsAvatarManager) {
        this.i18nResources = i18nResources;
        this.teamService = teamService;
        this.teamLinkService = teamLinkService;
        this.programService = programService;
        this.userRepository = userRepository;
        this.tempoTeamsGroupManager = tempoTeamsGroupManager;
        this.tempoTeamsRestHelper = tempoTeamsRestHelper;
        this.v1TeamManagementResource = new com.pridedor.team.rest.v1.TeamManagementResource(
                userRepository,
                authenticationContext,
                teamService,
                programService,
                teamsAvatarManager,
                i18nResources,
                teamVisibilityService);
    }

    @GET
    public Response getTeams(@QueryParam("expand") List<String> expandParams) {
        return v1TeamManagementResource.getTeams(expandParams);
    }

    @Path("{id}")
    @GET
    public Response getTeam(final @PathParam("id") int id) {
        return v1TeamManagementResource.getTeam(id);
    }

    @POST
    public Response createTeam(TeamBean team) {
        // The body's lead key is resolved by getTeamLead before delegating, so a blank key reaches
        // the v1 create as a null lead.
        return v1TeamManagementResource.createTeam(team, getTeamLead(team.getLead()));
    }

    @PUT
    @Path("{id}")
    public Response updateTeam(final @PathParam("id") int id, TeamBean team) {
        // Uses the same lead resolution as createTeam, and the path id picks the team to change.
        return v1TeamManagementResource.updateTeam(id, team, getTeamLead(team.getLead()));
    }

    @DELETE
    @Path("{id}")
    public Response deleteTeam(final @PathParam("id") int id) {
        return v1TeamManagementResource.deleteTeam(id);
    }


    @GET
    @Path("{id}/member")
    public Response getTeamMembers(final @PathParam("id") int id,
                                   final @QueryParam("type") String type,
                                   final @QueryParam("onlyActive") boolean onlyActive) {
        ServiceOutcome<Collection<TeamMember>> teamMemberOutcome;
        TeamMember.Type memberType = null;

        // The type is upper-cased before valueOf, so "group" and "GROUP" both select GROUP. A
        // blank or missing type leaves memberType null.
        if (isNotBlank(type)) {
            try {
                memberType = TeamMember.Type.valueOf(type.toUpperCase());
            } catch (IllegalArgumentException e) {
                // An unrecognised value is logged and mapped to USER, so the request still
                // succeeds and goes down the user branch below.
                log.warn("Invalid type: " + type + ". Returning all members for team.");
                memberType = TeamMember.Type.USER;
            }
        }
        // Only GROUP reads group members. A null type, USER, or any other enum value falls to the
        // user branch, where onlyActive chooses between users active today and all users.
        if (TeamMember.Type.GROUP.equals(memberType)) {
            teamMemberOutcome = teamService.getGroups(id);
        } else {
            // Joda's LocalDate.now() takes the date in the server's default time zone, so "active"
            // means active on that date.
            teamMemberOutcome = onlyActive ?
                    teamService.getActiveUsers(id, true, LocalDate.now()) :
                    teamService.getAllUsers(id, true);
        }
        if (!teamMemberOutcome.isValid()) {
            return createErrorResponse(teamMemberOutcome.getErrorCollection(), ErrorCollection.Reason.NOT_FOUND);
        }
        List<TeamMemberBean> members = tempoTeamsRestHelper.transformTeamMembersToBean(teamMemberOutcome.get());
        List<TeamMemberBean> response = Lists.newArrayList();

        // Keeps a bean if it carries a membership, or if it is a group, since group entries are
        // kept even without one. The loop copies into a new list and leaves the helper's list
        // untouched.
        for (TeamMemberBean memberBean : members) {
            if (memberBean.getMembership() != null || (TeamMember.Type.GROUP.equals(memberBean.getMember().getType()))) {
                response.add(memberBean);
            }
        }
        // Sorts by TeamMemberBean's natural ordering, which Collections.sort requires it to
        // implement.
        Collections.sort(response);
        return Response.ok(response).build();
    }

    @POST
    @Path("members")
    public Response getTeamMembersForMutlipleTeams(TeamMemberPostData postData) {
        // newHashSet removes duplicate ids and turns a missing id array into an empty set. For
        // example, ids [3, 3, 5] query teams {3, 5} once each.
        Set<Integer> ids = newHashSet(postData.getIds());
        ServiceOutcome<Collection<TeamMember>> users = postData.isOnlyActive() ?
                teamService.getActiveUsers(ids, true, LocalDate.now()) :
                teamService.getAllUsers(ids, true);

        if (!users.isValid()) {
            return createErrorResponse(users);
        }
        // Unlike the single-team endpoint, this reply is neither filtered by membership nor
        // sorted.
        List<TeamMemberBean> response = tempoTeamsRestHelper.transformTeamMembersToBean(users.get());
        return Response.ok(response).build();
    }

    @GET
    @Path("{id}/member/{memberId}")
    public Response getTeamMember(final @PathParam("id") int id,
                                  final @PathParam("memberId") int memberId) {
        // The member is looked up by its own id. A failed lookup is reported as NOT_FOUND.
        ServiceOutcome<TeamMember> teamMemberOutcome = teamService.getTeamMember(memberId);
        if (!teamMemberOutcome.isValid()) {
            return createErrorResponse(teamMemberOutcome.getErrorCollection(), ErrorCollection.Reason.NOT_FOUND);
        }
        final TeamMemberBean memberBean = tempoTeamsRestHelper.transformTeamMemberToBean(teamMemberOutcome.getReturnedValue());
        return Response.ok(memberBean).build();
    }

    @POST
    @Path("{id}/member")
    public Response addMember(final @PathParam("id") int id,
                              final TeamMemberBean bean) {
        // A body with no member, or with a type other than USER or GROUP, gets 204 No Content and
        // nothing is stored.
        if (bean.getMember() != null) {
            if (TeamMember.Type.USER.equals(bean.getMember().getType())) {
                return addMemberUser(id, bean);
            } else if (TeamMember.Type.GROUP.equals(bean.getMember().getType())) {
                return addMemberGroup(id, bean);
            }
        }
        return Response.noContent().build();
    }

    private Response addMemberUser(int teamId, TeamMemberBean bean) {
        // A user member needs at least a name or a key. If both are blank, the request is rejected
        // before any lookup.
        if (isBlank(bean.getMember().getName()) && isBlank(bean.getMember().getKey())) {
            return getMemberErrorResponse("tempo-teams.roles.error.empty.user");
        }
        // getMember prefers the key and falls back to the name.
        TempoUser user = getMember(bean.getMember());
        // bean.getId() is passed through as the member id, and the team id comes from the path.
        TeamMemberBuilder builder = new TeamMemberBuilder(teamId, bean.getId(), user);
        return getMemberResponse(teamId, bean.getMembership(), builder);
    }

    private Response addMemberGroup(int teamId, TeamMemberBean bean) {
        // Groups are identified by name alone, so only the name is checked here.
        if (isBlank(bean.getMember().getName())) {
            return getMemberErrorResponse("tempo-teams.roles.error.empty.group");
        }
        TempoGroup group = tempoTeamsGroupManager.getTempoGroupEvenWhenUnknown(bean.getMember().getName());
        TeamMemberBuilder builder = new TeamMemberBuilder(teamId, bean.getId(), group);
        return getMemberResponse(teamId, bean.getMembership(), builder);
    }

    // Stores the member, then the optional membership, then replies with the stored member. Each
    // failure returns at once with VALIDATION_FAILED.
    private Response getMemberResponse(int teamId, TeamMembershipBean bean, TeamMemberBuilder builder) {
        ServiceOutcome<TeamMember> memberOutcome = teamService.addTeamMember(builder.build());
        if (!memberOutcome.isValid()) {
            return createErrorResponse(memberOutcome.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
        }
        // The membership part is optional. Without one, only the member record is written.
        if (bean != null) {
            TeamMembershipBuilder membershipBuilder = new TeamMembershipBuilder(bean, i18nResources.getLocale());
            // The team id and member id are taken from the member the service returned rather than
            // from the request, so the membership points at the stored row.
            membershipBuilder.teamMemberId(memberOutcome.getReturnedValue().getId());
            membershipBuilder.teamId(memberOutcome.getReturnedValue().getTeamId());
            ServiceOutcome<TeamMembership> membershipOutcome = teamService.addTeamMembership(membershipBuilder.build());
            if (!membershipOutcome.isValid()) {
                return createErrorResponse(membershipOutcome.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
            }
        }

        // The reply is read back through getTeamMember, so it shows what the service stored, not
        // the request body.
        return getTeamMember(teamId, memberOutcome.getReturnedValue().getId());
    }

    @PUT
    @Path("{id}/member/{memberId}")
    public Response updateTeamMember(final @PathParam("id") int id,
                                     final @PathParam("memberId") int memberId,
                                     final TeamMemberBean bean) {
        // With no member in the body the update is skipped and 204 No Content is returned. The
        // stored member is still read below when a member is present.
        if (bean.getMember() != null) {
            //we have to get name from server
            final ServiceOutcome<TeamMember> memberServiceOutcome = teamService.getTeamMember(memberId);
            if (!memberServiceOutcome.isValid()) {
                return createErrorResponse(memberServiceOutcome.getErrorCollection(), ErrorCollection.Reason.NOT_FOUND);
            }
            //fall back to the stored member name when neither key nor name is given
            if (isBlank(bean.getMember().getKey()) && isBlank(bean.getMember().getName())) {
                bean.getMember().setName(memberServiceOutcome.getReturnedValue().getMemberName());
            }

            final TeamMemberBuilder builder;
            // The type in the body decides how the member is resolved. Users go through getMember,
            // choosing the key before the name.
            if (TeamMember.Type.USER.equals(bean.getMember().getType())) {
                TempoUser user = getMember(bean.getMember());
                builder = new TeamMemberBuilder(id, memberId, user);
            } else if (TeamMember.Type.GROUP.equals(bean.getMember().getType())) {
                // Unlike addMemberGroup, the group is resolved with getTempoGroup.
                TempoGroup group = tempoTeamsGroupManager.getTempoGroup(bean.getMember().getName());
                builder = new TeamMemberBuilder(id, memberId, group);
            } else {
                // A member type that is neither USER nor GROUP is rejected under the "member"
                // field before anything is written.
                ErrorCollection errors = new SimpleErrorCollection();
                errors.addError("member", i18nResources.getText("tempo-teams.roles.error.invalid.type"));
                return createErrorResponse(errors, ErrorCollection.Reason.VALIDATION_FAILED);
            }
            // The member is updated before the membership. A failed membership update is reported
            // as NOT_FOUND, while a failed member update is VALIDATION_FAILED.
            ServiceResult result = teamService.updateTeamMember(builder.build());
            if (!result.isValid()) {
                return createErrorResponse(result.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
            }
            if (bean.getMembership() != null) {
                // The team and member ids come from the path, as on the add path.
                ServiceResult membershipResult = teamService.updateTeamMembership(new TeamMembershipBuilder(bean.getMembership(), i18nResources.getLocale()).teamId(id).teamMemberId(memberId).build());
                if (!membershipResult.isValid()) {
                    return createErrorResponse(membershipResult.getErrorCollection(), ErrorCollection.Reason.NOT_FOUND);
                }
            }
            // As on the add path, the reply is the member as read back from the service.
            return getTeamMember(id, memberId);
        }
        return Response.noContent().build();
    }

    @DELETE
    @Path("{id}/member/{memberId}")
    @Deprecated
    public Response deleteMember(final @PathParam("id") int id,
                                 final @PathParam("memberId") int memberId) {
        // Deletion goes by member id, and a refusal from the service is reported as FORBIDDEN.
        ServiceResult deleteResult = teamService.deleteMember(memberId);
        if (!deleteResult.isValid()) {
            return createErrorResponse(deleteResult.getErrorCollection(), ErrorCollection.Reason.FORBIDDEN);
        }

        return Response.ok().build();
    }

    @PUT
    @Path("{id}/member/{memberId}/deactivate")
    @Deprecated
    public Response deactivateMember(final @PathParam("id") int id,
                                     final @PathParam("memberId") int memberId) {
        // The service returns the resulting membership, and that membership, not the member, is
        // sent back as a bean.
        ServiceOutcome<TeamMembership> membershipOutcome = teamService.deactivateMember(memberId);

        if (!membershipOutcome.isValid()) {
            return createErrorResponse(membershipOutcome.getErrorCollection(), ErrorCollection.Reason.FORBIDDEN);
        }

        return Response.ok(tempoTeamsRestHelper.MEMBERSHIP_TO_BEAN.apply(membershipOutcome.getReturnedValue())).build();
    }

    @GET
    @Path("{id}/member/{memberId}/membership")
    @Deprecated
    public Response getMembershipsForMember(final @PathParam("id") int id,
                                            final @PathParam("memberId") int memberId) {
        ServiceOutcome<Collection<TeamMembership>> membershipOutcome = teamService.getAllTeamMembershipsForMember(memberId);
        if (!membershipOutcome.isValid()) {
            return createErrorResponse(membershipOutcome.getErrorCollection(), ErrorCollection.Reason.NOT_FOUND);
        }
        // The outcome's collection is copied into a new list, and that list is what
        // sortMembershipsByDate receives and the reply uses.
        List<TeamMembership> memberships = Lists.newArrayList(membershipOutcome.getReturnedValue());
        TempoTeamsRestHelper.sortMembershipsByDate(memberships);
        // Guava's Collections2.transform gives a view that converts each membership as it is
        // iterated, not a copied list.
        return Response.ok(Collections2.transform(memberships, tempoTeamsRestHelper.MEMBERSHIP_TO_BEAN)).build();
    }

    @GET
    @Path("{id}/member/{memberId}/membership/{membershipId}")
    @Deprecated
    public Response getMembershipForMember(final @PathParam("id") int id,
                                           final @PathParam("memberId") int memberId,
                                           final @PathParam("membershipId") int membershipId) {
        ServiceOutcome<TeamMembership> teamMembershipServiceOutcome = teamService.getTeamMembership(membershipId);
        if (!teamMembershipServiceOutcome.isValid()) {
            return createErrorResponse(teamMembershipServiceOutcome.getErrorCollection(), ErrorCollection.Reason.NOT_FOUND);
        } else {
            // The membership is found by membershipId, and only its bean form is returned.
            final TeamMembershipBean membershipBean = tempoTeamsRestHelper.MEMBERSHIP_TO_BEAN.apply(teamMembershipServiceOutcome.getReturnedValue());
            return Response.ok(membershipBean).build();
        }
    }

    @PUT
    @Path("{id}/member/{memberId}/membership/{membershipId}")
    public Response updateMembershipForMember(final @PathParam("id") int id,
                                              final @PathParam("memberId") int memberId,
                                              final @PathParam("membershipId") int membershipId,
                                              final TeamMembershipBean bean) {
        // The body supplies the membership fields, while the membership id, team id and member id
        // are all taken from the path and override anything in the body.
        ServiceOutcome<TeamMembership> result = teamService.updateTeamMembership(new TeamMembershipBuilder(bean, i18nResources.getLocale())
                .id(membershipId).teamId(id).teamMemberId(memberId).build());
        if (!result.isValid()) {
            return createErrorResponse(result.getErrorCollection(), ErrorCollection.Reason.NOT_FOUND);
        } else {
            final TeamMembershipBean membershipBean = tempoTeamsRestHelper.MEMBERSHIP_TO_BEAN.apply(result.getReturnedValue());
            return Response.ok(membershipBean).build();
        }
    }

    @DELETE
    @Path("{id}/member/{memberId}/membership/{membershipId}")
    @Deprecated
    public Response deleteMembershipForMember(final @PathParam("id") int id,
                                              final @PathParam("memberId") int memberId,
                                              final @PathParam("membershipId") int membershipId) {
        // Deletion goes by membership id, and a service failure is reported as NOT_FOUND.
        ServiceResult result = teamService.deleteTeamMembership(membershipId);
        if (!result.isValid()) {
            return createErrorResponse(result.getErrorCollection(), ErrorCollection.Reason.NOT_FOUND);
        } else {
            return Response.ok().build();
        }
    }

    @POST
    @Path("{id}/member/{memberId}/membership")
    public Response addMembershipForMember(final @PathParam("id") int id,
                                           final @PathParam("memberId") int memberId,
                                           final TeamMembershipBean membershipBean) {
        // The team id and the member id come from the path.
        ServiceOutcome<TeamMembership> newMembership = teamService.addTeamMembership(new TeamMembershipBuilder(membershipBean, i18nResources.getLocale()).teamId(id).teamMemberId(memberId).build());
        if (!newMembership.isValid()) {
            return createErrorResponse(newMembership.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
        }
        // The reply reads the new membership back by the id the service assigned, through
        // getMembershipForMember.
        return getMembershipForMember(id, memberId, newMembership.getReturnedValue().getId());
    }

    @POST
    @Path("{id}/importGroups")
    public Response addUsersFromGroupsToTeam(final @PathParam("id") int id, @QueryParam("groupNames") List<String> groupNames) {

        ErrorCollection errors = new SimpleErrorCollection();
        // A missing or empty groupNames list is rejected with a localised message naming the
        // parameter, before the service is called.
        if (groupNames == null || groupNames.isEmpty()) {
            errors.addErrorMessage(i18nResources.getText("tempo-teams.parameter.empty.error", "groupNames"));
            return createErrorResponse(errors, ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // On success the reply lists the team members the service returned for the imported users.
        final ServiceOutcome<Collection<TeamMember>> membersSO = teamService.addUsersFromGroupsToTeam(id, groupNames);
        if (membersSO.isValid()) {
            return Response.ok(tempoTeamsRestHelper.transformTeamMembersToBean(membersSO.get())).build();
        } else {
            return createErrorResponse(membersSO.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
        }
    }

    @POST
    @Path("{id}/addGroups")
    public Response addGroupsToTeam(final @PathParam("id") int id, @QueryParam("groupNames") List<String> groupNames) {
        // Unlike importGroups, there is no empty check here, and groupNames goes to the service as
        // received.
        ServiceOutcome<Collection<TeamMember>> teamMembersOutcome = teamService.addGroupsToTeam(id, groupNames);
        if (!teamMembersOutcome.isValid()) {
            return createErrorResponse(teamMembersOutcome);
        }
        return Response.ok(tempoTeamsRestHelper.transformTeamMembersToBean(teamMembersOutcome.get())).build();
    }

    // Builds a one-field error under "member" from the localised text for the given key, always
    // with reason VALIDATION_FAILED.
    private Response getMemberErrorResponse(String i18nString) {
        ErrorCollection errors = new SimpleErrorCollection();
        errors.addError("member", i18nResources.getText(i18nString));
        return createErrorResponse(errors, ErrorCollection.Reason.VALIDATION_FAILED);
    }

    @POST
    @Path("{id}/link/")
    public Response addTeamLink(final @PathParam("id") int teamId, final TeamLinkBean link) {
        // The bean is converted with toLink and added to the team named in the path.
        ServiceOutcome<TeamLink> postResult = teamLinkService.addLink(teamId, link.toLink());
        if (postResult.isValid()) {
            return Response.ok(TEAM_LINK_TO_BEAN.apply(postResult.getReturnedValue())).build();
        } else {
            return createErrorResponse(postResult);
        }
    }

    @PUT
    @Path("{id}/program")
    public Response addProgram(final @PathParam("id") int teamId,
                               final @QueryParam("programId") int programId) {
        // Checks run in order: the program must exist, then the team. Only after both succeed is
        // the team's current program cleared and the new one set.
        ServiceOutcome<Program> programResult = programService.getProgram(programId);
        if (programResult.isValid()) {
            ServiceOutcome<Team> teamResult = teamService.getTeam(teamId);
            if (teamResult.isValid()) {
                // The existing program assignment is removed before setProgram, so a team keeps
                // only the program set here.
                teamService.removeProgramFromTeam(teamId);
                ServiceResult postResult = teamService.setProgram(teamResult.getReturnedValue().getId(), programId);
                if (postResult.isValid()) {
                    // The reply is built from the team as fetched before the change, with the new
                    // program applied on a builder copy, rather than by reading the team again.
                    TeamImpl.Builder builder = new TeamImpl.Builder(teamResult.get()).program(programResult.getReturnedValue());
                    return Response.ok(new TeamBean(builder.build())).build();
                } else {
                    return createErrorResponse(postResult);
                }
            } else {
                return createErrorResponse(teamResult);
            }
        } else {
            return createErrorResponse(programResult);
        }
    }

    @GET
    @Path("{id}/link/")
    public Response getTeamLinks(final @PathParam("id") int teamId) {
        // Returns all links of the team, each converted lazily through TEAM_LINK_TO_BEAN.
        ServiceOutcome<Collection<TeamLink>> getResult = teamLinkService.getLinks(teamId);
        if (getResult.isValid()) {
            return Response.ok(Collections2.transform(getResult.getReturnedValue(), TEAM_LINK_TO_BEAN)).build();
        } else {
            return createErrorResponse(getResult);
        }
    }

    @GET
    @Path("{id}/link/{linkId}")
    @Deprecated
    public Response getTeamLink(final @PathParam("id") int teamId,
                                final @PathParam("linkId") int linkId) {
        // The link is fetched by linkId alone.
        ServiceOutcome<TeamLink> getResult = teamLinkService.getLink(linkId);
        if (getResult.isValid()) {
            return Response.ok(TEAM_LINK_TO_BEAN.apply(getResult.getReturnedValue())).build();
        } else {
            return createErrorResponse(getResult);
        }
    }

    @GET
    @Path("/link/scope")
    public Response getTeamsByScopeIds(final @QueryParam("scopeType") String scopeType,
                                       final @QueryParam("scopeId") List<Long> scopeIds) {
        // The check is a case-sensitive equals against the string forms of project and board.
        // Because of it, valueOf below only runs on a value that passed. Unlike getScopeLinks,
        // nothing is lowercased first.
        if (!TeamLink.Type.project.toString().equals(scopeType) && !TeamLink.Type.board.toString().equals(scopeType)) {
            ErrorCollection errors = new SimpleErrorCollection();
            errors.addError("type", i18nResources.getText("tempo-teams.link.invalid.type"));
            return createErrorResponse(errors, ErrorCollection.Reason.VALIDATION_FAILED);
        }
        // Every id in scopeIds is queried with the one scope type, and the teams found are mapped
        // through TEAM_TO_BEAN.
        ServiceOutcome<Collection<Team>> teamsForScopeResult = teamLinkService.getTeamsByScopeIds(scopeIds, TeamLink.Type.valueOf(scopeType));
        if (teamsForScopeResult.isValid()) {
            return Response.ok(Collections2.transform(teamsForScopeResult.getReturnedValue(), TEAM_TO_BEAN)).build();
        } else {
            return createErrorResponse(teamsForScopeResult);
        }
    }

    @GET
    @Path("/link/scope/{scopeId}")
    public Response getTeamsByScopeId(final @PathParam("scopeId") long scopeId,
                                      final @QueryParam("scopeType") String scopeType) {
        // The single path id is wrapped in a one-element list so the multi-id endpoint does the
        // validation and lookup.
        return getTeamsByScopeIds(scopeType, Lists.newArrayList(scopeId));
    }

    @GET
    @Path ("/{id}/link/scope/{scopeId}")
    public Response getScopeLinks(final @PathParam("scopeId") long scopeId,
                                  final @PathParam("id") int teamId,
                                  final @QueryParam("scopeType") String scopeTypeString) {
        TeamLink.Type scopeType = null;
        // The scope type is lowercased before matching, so "BOARD" selects board. A null or
        // unmatched value leaves scopeType null, which is passed to the service as is.
        if (scopeTypeString != null) {
            if (TeamLink.Type.project.toString().equals(scopeTypeString.toLowerCase()) ||
                    TeamLink.Type.board.toString().equals(scopeTypeString.toLowerCase())) {
                scopeType = TeamLink.Type.valueOf(scopeTypeString.toLowerCase());
            }
        }
        ServiceOutcome<Collection<TeamLink>> getResult = teamLinkService.getScopeLinks(scopeId, scopeType);
        if (getResult.isValid()) {
            return Response.ok(Collections2.transform(getResult.getReturnedValue(), TEAM_LINK_TO_BEAN)).build();
        } else {
            return createErrorResponse(getResult);
        }
    }

    @DELETE
    @Path("{teamId}/link/{linkId}")
    public Response removeTeamLink(final @PathParam("teamId") int teamId,
                                   final @PathParam("linkId") int linkId) {
        // Both the team id and the link id are handed to the service.
        ServiceResult removeResult = teamLinkService.removeLink(teamId, linkId);
        if (removeResult.isValid()) {
            return Response.ok().build();
        } else {
            return createErrorResponse(removeResult);
        }
    }

    // A stateless Guava Function, used with Collections2.transform to turn teams into TeamBean
    // instances.
    protected final Function<Team, TeamBean> TEAM_TO_BEAN = new Function<Team, TeamBean>() {
        @Override
        public TeamBean apply(Team team) {
            return new TeamBean(team);
        }
    };

    // Converts service links to TeamLinkBean for the link endpoints, both on single results and
    // inside transformed collections.
    protected final Function<TeamLink, TeamLinkBean> TEAM_LINK_TO_BEAN = new Function<TeamLink, TeamLinkBean>() {
        @Override
        public TeamLinkBean apply(TeamLink teamLink) {
            return new TeamLinkBean(teamLink);
        }
    };

    // Uses isNotEmpty, not isNotBlank, so any non-empty key, even whitespace, is looked up by key.
    // For example, key "" with name "ann" falls back to the name lookup.
    private TempoUser getMember(MemberBean member) {
        return isNotEmpty(member.getKey()) ?
                userRepository.getUserByKey(member.getKey()) :
                userRepository.getUserByNameEvenWhenUnknown(member.getName());
    }

    // Boxes the ids into a HashSet, dropping duplicates. A null array yields an empty set.
    private static Set<Integer> newHashSet(int[] values) {
        Set<Integer> setValues = new HashSet<>();
        if (values != null) {
            for (int value : values) {
                setValues.add(value);
            }
        }

        return setValues;
    }

    // The request body for getTeamMembersForMutlipleTeams: the team ids to read together, and
    // whether to keep only users active today.
    public static class TeamMemberPostData {
        private int[] ids;
        private boolean onlyActive;

        public int[] getIds() {
            return ids;
        }

        public boolean isOnlyActive() {
            return onlyActive;
        }
    }

    // A blank or null key yields a null lead. Otherwise the key is resolved with the
    // EvenWhenUnknown lookup.
    private TempoUser getTeamLead(String leadKey) {
        TempoUser lead = null;
        if (StringUtils.isNotBlank(leadKey)) {
            lead = userRepository.getUserByKeyEvenWhenUnknown(leadKey);
        }
        return lead;
    }
}
