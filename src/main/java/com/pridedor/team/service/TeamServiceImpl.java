/*
 * Loads and saves teams, their members (users or groups) and the dated memberships of those
 * members, on top of the team store. It checks view or manage permission for the authenticated
 * user through the access manager before acting, and returns either a result or localized errors
 * as a service outcome. Reads usually load a store model, check it, then convert it with the
 * function fields at the end of the class. Writes check input and permission first, store the
 * change, and for teams dispatch created, updated or deleted events only after the change
 * succeeded. Group members can be expanded into their active users, and user members get the names
 * of the team's groups they belong to attached.
 */
package com.pridedor.team.service;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.core.permission.api.TempoAccessService;
import com.pridedor.core.view.api.DateUtils;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.ao.ProgramAOService;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.ao.v2.member.TeamMemberModel;
import com.pridedor.team.ao.v2.member.TeamsMembers;
import com.pridedor.team.ao.v2.member.TeamsMembersCollection;
import com.pridedor.team.ao.v2.membership.TeamMembershipModel;
import com.pridedor.team.ao.v2.role.TeamRoleModel;
import com.pridedor.team.ao.v2.role.TeamRoleModelImpl;
import com.pridedor.team.api.DeleteTeamCommand;
import com.pridedor.team.api.Program;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamEventManager;
import com.pridedor.team.api.TeamImpl;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.api.member.TeamMembership;
import com.pridedor.team.api.role.TeamRole;
import com.pridedor.team.api.role.TeamRoleService;
import com.pridedor.team.service.member.TeamMemberBuilder;
import com.pridedor.team.service.member.TeamMembershipBuilder;
import com.pridedor.team.service.util.TeamsConstants;
import com.pridedor.team.service.util.TempoTeamsDateUtil;
import com.pridedor.team.service.util.TempoTeamsGroupManager;

import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The implementation of {@link TeamService}
 */
@Component
public class TeamServiceImpl implements TeamService
{
    /**
     * Written to only by anUnexpectedError, which logs an exception caught while saving a team.
     */
    private static final Logger logger = Logger.getLogger(TeamServiceImpl.class);

    /**
     * Collaborators set once by the constructor. The class keeps no other mutable state of its
     * own; the function fields at the end read i18nResources and userRepository each time they are
     * applied, not when they are created.
     */
    private final TeamAOService aoService;
    private final UserAuthenticationContext authContext;
    private final TeamAccessManager teamAccessManager;
    private final UserRepository userRepository;
    private final ProgramAOService programAOService;
    private final TeamRoleService teamRoleService;
    private final TempoTeamsGroupManager tempoTeamsGroupManager;
    private final DeleteTeamCommand deleteTeamCommand;
    private final I18nResources i18nResources;
    private final TeamEventManager teamEventManager;
    private final TempoAccessService tempoAccessService;

    @Autowired
    public TeamServiceImpl(UserAuthenticationContext authContext,
                           TeamAOService aoService,
                           TeamAccessManager teamAccessManager,
                           UserRepository userRepository,
                           ProgramAOService programAOService,
                           TeamRoleService teamRoleService,
                           TempoAccessService tempoAccessService,
                           TempoTeamsGroupManager tempoTeamsGroupManager,
                           DeleteTeamCommand deleteTeamCommand,
                           I18nResources i18nResources,
                           TeamEventManager teamEventManager)
    {
        this.aoService = aoService;
        this.authContext = authContext;
        this.teamAccessManager = teamAccessManager;
        this.userRepository = userRepository;
        this.programAOService = programAOService;
        this.teamRoleService = teamRoleService;
        this.tempoAccessService = tempoAccessService;
        this.tempoTeamsGroupManager = tempoTeamsGroupManager;
        this.deleteTeamCommand = deleteTeamCommand;
        this.i18nResources = i18nResources;
        this.teamEventManager = teamEventManager;
    }

    /**
     * Fails with a not-found error when the store has no team with this id, or with the access
     * manager's errors when the current user may not view it.
     */
    @Override
    public ServiceOutcome<Team> getTeam(int id)
    {
        TeamModel model = aoService.getTeam(id);
        return getTeamServiceOutcome(model);
    }

    /**
     * Same checks as getTeam, but the team is looked up by its name.
     */
    @Override
    public ServiceOutcome<Team> getTeamByName(String name)
    {
        TeamModel model = aoService.getByName(name);
        return getTeamServiceOutcome(model);
    }

    /**
     * Performs no permission check. Collections2.transform returns a lazy view, so each pass over
     * the result rebuilds the members from the models.
     */
    @Override
    public ServiceOutcome<Collection<TeamMember>> getTeamMembersByRole(LocalDateRange dateRange, int teamRoleId)
    {
        Collection<TeamMemberModel> teamMemberModels = aoService.getTeamMembersByRole(dateRange, teamRoleId);
        Collection<TeamMember> teamMemberByRole = Collections2.transform(teamMemberModels, modelToMember);
        return ServiceOutcomeImpl.ok(teamMemberByRole);
    }

    /**
     * Checks run in order: the team must exist, and it must not already belong to a different
     * program. Asking for the program it already has passes and is written again.
     */
    @Override
    public ServiceResult setProgram(int teamId, int programId)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        TeamModel teamModel = aoService.getTeam(teamId);

        if (teamModel == null)
        {
            addTeamNotFoundError(errors);
            return ServiceOutcomeImpl.from(errors, null);
        }

        Program programByTeam = programAOService.getProgramByTeam(teamId);

        // Example: a team in program 3 asked to join program 5 gets the already-assigned error;
        // asked to join program 3, it reaches the store call.
        if (programByTeam != null && programId != programByTeam.getId())
        {
            errors.addError("teams", i18nResources.getText("tempo-teams.error.team.already.assigned.program", teamModel.getName(), programByTeam.getName()), ErrorCollection.Reason.VALIDATION_FAILED);
            return ServiceOutcomeImpl.from(errors, null);
        }

        boolean programSet = aoService.setProgram(teamId, programId);
        // The update event is built from the model loaded before the program was set. Nothing is
        // dispatched when the store set no program.
        if (programSet)
        {
            teamEventManager.dispatchTeamUpdatedEvent(getTeamFromModel(teamModel));
            teamEventManager.dispatchProgramChangeEvent(Lists.newArrayList(teamId));
        }

        // A false result from the store is reported as program not found, not as a team error.
        return programSet ? ServiceOutcomeImpl.ok(programSet) :
                ServiceOutcomeImpl.from(ProgramServiceImpl.getProgramNotFoundError(i18nResources), null);
    }

    /**
     * Does not check permission. A false result from the store is reported as team not found,
     * whatever the store's reason.
     */
    @Override
    public ServiceResult removeProgramFromTeam(int teamId)
    {
        boolean isRemoved = programAOService.removeProgramFromTeam(teamId);

        if (isRemoved)
        {
            return ServiceOutcomeImpl.ok(isRemoved);
        }
        else
        {
            ErrorCollection errors = new SimpleErrorCollection();
            addTeamNotFoundError(errors);

            return ServiceOutcomeImpl.from(errors, null);
        }
    }

    /**
     * Result lists one entry for each team the user reaches through a group, then the user's
     * direct memberships in the given dates. Blank date strings are allowed; any date that cannot
     * be parsed rejects the whole request.
     */
    @Override
    public ServiceOutcome<Collection<com.pridedor.team.rest.v2.TeamMembership>> getMembershipsForUser(TempoUser user, String from, String to)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        if (user == null)
        {
            addUserNotFoundError(errors, null);
            return ServiceOutcomeImpl.from(errors, null);
        }

        // Blank strings leave these null, and they are passed as null into the date range below.
        LocalDate start = null;
        LocalDate end = null;
        try
        {
            if (StringUtils.isNotBlank(from))
            {
                start = DateUtils.stringToLocalDate(from);
            }
            if (StringUtils.isNotBlank(to))
            {
                end = DateUtils.stringToLocalDate(to);
            }
        } catch (ParseException e)
        {
            errors.addError("dateFormat", i18nResources.getText("tempo-teams.error.dateformat.ansi"), ErrorCollection.Reason.VALIDATION_FAILED);
            return ServiceOutcomeImpl.from(errors, null);
        }

        Collection<com.pridedor.team.rest.v2.TeamMembership> memberships = Lists.newArrayList();
        // Start with adding group memberships.
        Collection<TeamModel> groupTeams = aoService.getTeamsWhereMemberThroughGroup(tempoTeamsGroupManager.getGroupNamesForUser(user));
        // Read once for all group entries; the default role outcome is taken to hold a value.
        TeamRole defaultRole = teamRoleService.getDefaultTeamRole().getReturnedValue();
        for (TeamModel groupTeam : groupTeams)
        {
            TeamImpl team = new TeamImpl.Builder()
                    .id(groupTeam.getId())
                    .name(groupTeam.getName())
                    .mission(groupTeam.getMission())
                    .summary(groupTeam.getSummary())
                    .build();
            // Group entries have zero ids, no member name or dates, the default availability and
            // the default role, since they come from group membership, not from a stored
            // membership row.
            memberships.add(new com.pridedor.team.rest.v2.TeamMembership(0, null, null, TeamsConstants.DEFAULT_AVAILABILITY, 0,
                    team, new com.pridedor.team.rest.v2.TeamRole(defaultRole.getId(), defaultRole.getName(),
                    defaultRole.isDefault())));
        }

        // Add direct memberships for user.
        Collection<com.pridedor.team.rest.v2.TeamMembership> userMemberships =
                aoService.getUserMembershipsForUser(user.getKey(),
                        LocalDateRange.withEndExclusive(start, end));
        memberships.addAll(userMemberships);

        return ServiceOutcomeImpl.ok(memberships);
    }

    /**
     * Permission, name and lead errors are gathered together; the name uniqueness query runs only
     * when none of them failed.
     */
    @Override
    public ServiceOutcome<Team> createTeam(Team team)
    {
        ErrorCollection errors = validateCreate(team);
        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors);
        }
        if (aoService.doesTeamNameExist(team.getName()))
        {
            return teamNameAlreadyExistsError(team.getName());
        }

        try
        {
            TeamModel newModel = aoService.addTeam(teamToModel.apply(team));
            // Rebuilt from the stored model so the returned team carries the id the store
            // generated.
            Team newTeam = new TeamImpl.Builder(newModel.toTeam(userRepository)).id(newModel.getId()).build();

            teamEventManager.dispatchTeamCreatedEvent(newTeam);

            return ServiceOutcomeImpl.ok(newTeam);
        }
        catch (Exception e)
        {
            return anUnexpectedError(e);
        }
    }

    /**
     * The delete itself is done by the command; the deleted event goes out only when its outcome
     * is valid.
     */
    @Override
    public ServiceOutcome deleteTeam(Team team)
    {
        ServiceOutcome outcome = deleteTeamCommand.execute(team);

        if (outcome.isValid())
        {
            teamEventManager.dispatchTeamDeletedEvent(team);
        }

        return outcome;
    }

    /**
     * Partial update: a name, mission, summary or public flag that is null in the request keeps
     * the stored value. Example: a request with a null name and mission "X" keeps the current name
     * and sets the mission to "X".
     */
    @Override
    public ServiceOutcome<Team> updateTeam(Team team)
    {
        ErrorCollection errors = validateUpdate(team);
        if (errors.hasAnyErrors())
        {
            return new ServiceOutcomeImpl<>(errors);
        }

        // If no team has this id, the manage check below returns team not found, so currentModel
        // is non-null past that check.
        TeamModel currentModel = aoService.getTeam(team.getId());
        ErrorCollection canManageValidation = validateCanManageTeam(currentModel);
        if (canManageValidation.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(canManageValidation);
        }

        TeamModel updateModel = new TeamModel(team);
        if (updateModel.getName() == null || currentModel.getName().equals(updateModel.getName()))
        {
            updateModel.setName(currentModel.getName());
        }
        if (updateModel.getMission() == null)
        {
            updateModel.setMission(currentModel.getMission());
        }
        if (updateModel.getSummary() == null)
        {
            updateModel.setSummary(currentModel.getSummary());
        }
        if (updateModel.isPublic() == null)
        {
            updateModel.setPublic(currentModel.isPublic());
        }

        // The team's own id is excluded, so resubmitting the current name passes. The check uses
        // the name from the request.
        if (aoService.doesTeamNameExistOnAnotherTeam(team.getName(), team.getId()))
        {
            return teamNameAlreadyExistsError(team.getName());
        }

        try
        {
            // The event and the result are built from what the store returned, not from the
            // request.
            Team updatedTeam = getTeamFromModel(aoService.updateTeam(updateModel));
            teamEventManager.dispatchTeamUpdatedEvent(updatedTeam);

            return ServiceOutcomeImpl.ok(updatedTeam);
        }
        catch (Exception e)
        {
            return anUnexpectedError(e);
        }
    }

    /**
     * Shared by the two getTeam methods: a null model or missing view permission becomes an error
     * outcome with no value.
     */
    private ServiceOutcome<Team> getTeamServiceOutcome(TeamModel model)
    {
        ErrorCollection errors = validateTeamModelForBrowsePermission(model);
        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors, null);
        }

        return ServiceOutcomeImpl.ok(getTeamFromModel(model));
    }

    /**
     * Uses findAuthenticatedUser so an anonymous caller reaches the access manager as null instead
     * of failing here.
     */
    private ErrorCollection validateTeamModelForBrowsePermission(TeamModel model)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        if (model == null)
        {
            addTeamNotFoundError(errors);
            return errors;
        }

        return teamAccessManager.validateIsAllowedToViewTeam(authContext.findAuthenticatedUser().orNull(),
                getTeamFromModel(model));
    }

    /**
     * Same not-found error as addTeamNotFoundError, in a new collection for callers that return
     * errors directly.
     */
    private ErrorCollection teamNotFoundError()
    {
        SimpleErrorCollection errors = new SimpleErrorCollection();
        addTeamNotFoundError(errors);
        return errors;
    }

    private void addTeamNotFoundError(ErrorCollection errors)
    {
        // Tagged NOT_FOUND under the "id" key.
        errors.addError("id", i18nResources.getText("tempo-teams.team.not.found"), ErrorCollection.Reason.NOT_FOUND);
    }

    /**
     * Collects every failure instead of stopping at the first. Example: a non-admin creating a
     * team with a blank name gets both the FORBIDDEN and the empty-name error, plus any lead
     * error.
     */
    private ErrorCollection validateCreate(Team team)
    {
        ErrorCollection errors = new SimpleErrorCollection();

        // Only users with global team administration permission may create teams.
        boolean isTeamsAdmin = teamAccessManager.hasGlobalTeamAdministrationPermission(authContext.getAuthenticatedUser());
        if(!isTeamsAdmin)
        {
            errors.addError("id", i18nResources.getText("tempo-teams.manage.service.no.permission"), ErrorCollection.Reason.FORBIDDEN);
        }

        if (StringUtils.isBlank(team.getName()))
        {
            errors.addError("name", i18nResources.getText("tempo-teams.manage.service.error.name.empty"), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        errors.addErrorCollection(validateLead(team.getTempoLead()));

        return errors;
    }

    /**
     * Unlike creation, this does no permission check; updateTeam checks manage permission on the
     * stored team afterwards.
     */
    private ErrorCollection validateUpdate(Team team)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        // StringUtils.isWhitespace is false for null and true for "" or spaces, so a null name
        // passes (updateTeam then keeps the stored name) while an empty or blank name fails.
        if (StringUtils.isWhitespace(team.getName()))
        {
            errors.addError("name", i18nResources.getText("tempo-teams.manage.service.error.name.empty"), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        errors.addErrorCollection(validateLead(team.getTempoLead()));
        return errors;
    }

    /**
     * No lead is allowed; only a lead that is set and inactive is rejected.
     */
    private ErrorCollection validateLead(TempoUser lead)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        if (lead != null && !lead.isActive())
        {
            errors.addError("lead", i18nResources.getText("tempo-teams.error.invalid.user", lead.getUsername()), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        return errors;
    }

    /**
     * Conversion needs the user repository, presumably to resolve users such as the lead held by
     * the model.
     */
    private Team getTeamFromModel(TeamModel model)
    {
        return model.toTeam(userRepository);
    }

    /**
     * These three deprecated methods only delegate to the team role service.
     */
    @Override
    @Deprecated
    public ServiceOutcome<Collection<TeamRole>> getTeamRoles()
    {
        return teamRoleService.getTeamRoles();
    }

    @Override
    @Deprecated
    public ServiceOutcome<TeamRole> getTeamRole(int roleId)
    {
        return teamRoleService.getTeamRole(roleId);
    }

    @Override
    @Deprecated
    public ServiceOutcome<TeamRole> getDefaultTeamRole()
    {
        return teamRoleService.getDefaultTeamRole();
    }

    @Override
    public ServiceOutcome<Collection<TeamMember>> getGroups(int teamId)
    {
        // All group members of the team, with no date filter.
        return getCollectionOfMembers(teamId, TeamMember.Type.GROUP, false, null);
    }

    @Override
    public ServiceOutcome<Collection<TeamMember>> getActiveUsers(int teamId, boolean expandGroupMembers, LocalDate date)
    {
        // Copy the given date into a new LocalDate
        return getUsers(teamId, expandGroupMembers, true, new LocalDate(date));
    }

    @Override
    public ServiceOutcome<Collection<TeamMember>> getActiveUsers(Set<Integer> teamIds, boolean expandGroupMembers, LocalDate date)
    {
        // Copy the given date into a new LocalDate
        return getUsers(teamIds, expandGroupMembers, true, new LocalDate(date));
    }

    /**
     * Members count when they have any membership inside the range, not only one active on a
     * single date. Team permission is checked first, as in getUsers.
     */
    @Override
    public ServiceOutcome<Collection<TeamMember>> getActiveUsersInPeriod(int teamId, boolean expandGroupMembers,
                                                                         LocalDateRange dateRange)
    {
        final Set<Integer> teamIds = Sets.newHashSet(teamId);
        final List<TeamModel> teams = aoService.getTeams(teamIds);
        final ServiceOutcome<Collection<TeamMember>> errors = checkGetUserPermissions(teams);

        if (errors != null)
        {
            return errors;
        }

        return getUsersFromTeamMembers(getAllActiveTeamMembers(teamId, dateRange), expandGroupMembers);
    }

    @Override
    public ServiceOutcome<Collection<TeamMember>> getFutureUsers(int teamId, LocalDate date)
    {
        // Reuses getTeam for existence and view permission; the store query runs only when that
        // outcome is valid.
        if (!getTeam(teamId).isValid())
        {
            return ServiceOutcomeImpl.from(getTeam(teamId).getErrorCollection(), null);
        }
        return ServiceOutcomeImpl.ok(Collections2.transform(aoService.getFutureTeamMembers(teamId, date), modelToMember));
    }

    @Override
    public ServiceOutcome<Collection<TeamMember>> getAllUsers(int teamId, boolean expandGroupMembers)
    {
        // activeOnly false: every user member of the team, whatever the membership dates.
        return getUsers(teamId, expandGroupMembers, false, null);
    }

    @Override
    public ServiceOutcome<Collection<TeamMember>> getAllUsers(Set<Integer> teamIds, boolean expandGroupMembers)
    {
        return getUsers(teamIds, expandGroupMembers, false, null);
    }

    /**
     * Returns the members of the given type for a team.
     *
     * @param teamId - teamId
     * @param type - member type
     * @param activeOnly - boolean
     * @param localDate - optional LocalDate
     * @return team members ServiceOutcome
     * @deprecated Use the specific Groups and Users methods.
     */
    @SuppressWarnings("SameParameterValue")
    @Deprecated
    private ServiceOutcome<Collection<TeamMember>> getCollectionOfMembers(int teamId, TeamMember.Type type, boolean activeOnly, LocalDate localDate)
    {
        TeamModel teamModel = aoService.getTeam(teamId);
        ErrorCollection errors = validateTeamModelForBrowsePermission(teamModel);
        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors, null);
        }

        Collection<TeamMemberModel> teamMemberModels = activeOnly ? aoService.getActiveTeamMembers(teamId, type, localDate)
                : aoService.getAllTeamMembers(teamId, type);

        // Attach group names to each user
        if (TeamMember.Type.USER.equals(type))
        {
            // Group members store the group name as their key, so this is the set of group names
            // in the team.
            Collection<String> groupsInTeam = Collections2.transform(aoService.getAllTeamMembers(teamId, TeamMember.Type.GROUP), memberToKey);
            for (TeamMemberModel userMember : teamMemberModels)
            {
                TempoUser user = userRepository.getUserByKey(userMember.getMemberKey());
                if (user != null)
                {
                    Collection<String> groupsForUser = Lists.newArrayList(tempoTeamsGroupManager.getGroupNamesForUser(user));
                    // Keeps only groups that are both the user's and the team's. Example: user in
                    // a, b and c, team groups b and d, so only b is attached.
                    groupsForUser.retainAll(groupsInTeam);
                    userMember.addGroupNames(groupsForUser);
                }
            }
        }

        return ServiceOutcomeImpl.ok(Collections2.transform(teamMemberModels, modelToMember));
    }

    /**
     * Team permission is checked first; a null outcome from that check means the caller may
     * proceed.
     */
    private ServiceOutcome<Collection<TeamMember>> getUsers(Set<Integer> teamIds, boolean expandGroupMembers,
                                                            boolean activeOnly, LocalDate localDate)
    {
        final List<TeamModel> teams = aoService.getTeams(teamIds);
        final ServiceOutcome<Collection<TeamMember>> errors = checkGetUserPermissions(teams);
        if (errors != null)
        {
            return errors;
        }

        return getUsersFromTeamMembers(getAllTeamMembers(teamIds, activeOnly, localDate), expandGroupMembers);
    }

    /**
     * Check if the current user may get the users of the given teams. Global team administrators and
     * members of the teams pass; otherwise every team has to be viewable by the user.
     *
     * @param teams - teams you want to get users from
     * @return null if valid permissions else ServiceOutcome with error.
     */
    private ServiceOutcome<Collection<TeamMember>> checkGetUserPermissions(final List<TeamModel> teams)
    {
        // Only ids of teams the store actually returned are checked; ids with no team are left
        // out.
        final Set<Integer> teamIds = Sets.newHashSet(teams.stream()
                .map(TeamModel::getId)
                .collect(Collectors.toList()));
        // Global team administrators and users the store reports as in these teams skip the
        // per-team view check.
        if (!teamAccessManager.hasGlobalTeamAdministrationPermission(authContext.getAuthenticatedUser())
                && !aoService.isUserInTeams(authContext.getAuthenticatedUser().getKey(), Sets.newHashSet(),
                        teamIds))
        {
            final ErrorCollection errors = new SimpleErrorCollection();
            // Errors from every team the user may not view are merged, so one refused team fails
            // the whole request.
            for (TeamModel team : teams)
            {
                final ErrorCollection permissionErrors =
                        teamAccessManager.validateIsAllowedToViewTeam(authContext.getAuthenticatedUser(),
                                getTeamFromModel(team));
                if (permissionErrors.hasAnyErrors())
                {
                    errors.addErrorCollection(permissionErrors);
                }
            }
            if (errors.hasAnyErrors())
            {
                return ServiceOutcomeImpl.from(errors, null);
            }
        }
        return null;
    }

    /**
     * Without expansion, returns the direct user members only. With expansion, each active user of
     * each group member becomes a GROUP_USER entry keyed by username, so a user in several of the
     * team's groups gets one entry listing all those groups.
     */
    private ServiceOutcome<Collection<TeamMember>> getUsersFromTeamMembers(ServiceOutcome<TeamsMembersCollection> allMembers,
                                                                           boolean expandGroupMembers)
    {
        if (!allMembers.isValid())
        {
            return ServiceOutcomeImpl.from(allMembers.getErrorCollection());
        }

        Collection<TeamMember> usersInTeams = Collections2.transform(allMembers.get().getUsers(), modelToMember);
        if (!expandGroupMembers)
        {
            return ServiceOutcomeImpl.ok(usersInTeams);
        }

        Collection<TeamMember> groupsInTeam = Collections2.transform(allMembers.get().getGroups(), modelToMember);

        // Example: groups g1 with ann and bob, g2 with bob, gives ann [g1] and bob [g1, g2]. Bob's
        // entry takes the team and member id of whichever group was met first.
        Map<String, TeamMemberBuilder> memberBuilderMap = Maps.newHashMap();
        for (TeamMember group : groupsInTeam)
        {
            Collection<TempoUser> groupUsers = Collections2.filter(tempoTeamsGroupManager.getTempoUsersInGroup(group.getMemberName()), filterInactiveGroupUsers);
            for (TempoUser user : groupUsers)
            {
                if (memberBuilderMap.containsKey(user.getUsername()))
                {
                    // Add group name to existing user
                    memberBuilderMap.get(user.getUsername()).addGroupName(group.getMemberName());
                }
                else
                {
                    // Create a new entry with the first group to consist user
                    TeamMemberBuilder builder = new TeamMemberBuilder(group.getTeamId(), group.getId(), user);
                    builder.type(TeamMember.Type.GROUP_USER);
                    builder.addGroupName(group.getMemberName());
                    memberBuilderMap.put(user.getUsername(), builder);
                }
            }
        }

        // Direct users and group-derived entries go into one hash set, so whether a user listed
        // both ways appears once depends on TeamMember equality.
        Collection<TeamMember> completeList = Sets.newHashSet(usersInTeams);
        for (TeamMemberBuilder builder : memberBuilderMap.values())
        {
            completeList.add(builder.build());
        }

        return ServiceOutcomeImpl.ok(completeList);
    }

    /**
     * The activeOnly flag filters user members only; group members are always all those of the
     * teams.
     */
    private ServiceOutcome<TeamsMembersCollection> getAllTeamMembers(Set<Integer> teamIds, boolean activeOnly,
                                                                     LocalDate localDate)
    {
        TeamsMembers teamMemberModels = activeOnly ? aoService.getActiveTeamMembers(teamIds, TeamMember.Type.USER, localDate)
                : aoService.getAllTeamMembers(teamIds, TeamMember.Type.USER);
        TeamsMembers groupModels = getGroupModels(teamIds, teamMemberModels.get());
        TeamsMembersCollection teamMembers = new TeamsMembersCollection(teamMemberModels, groupModels);
        return ServiceOutcomeImpl.ok(teamMembers);
    }

    private ServiceOutcome<TeamsMembersCollection> getAllActiveTeamMembers(Integer teamId, LocalDateRange dateRange)
    {
        // Holds user members with some membership overlapping the date range.
        final Collection<TeamMemberModel> teamMemberModels = aoService.getAllTeamMembersForPeriod(teamId, dateRange,
                TeamMember.Type.USER);
        // Add just users having some membership in the given date range.
        final TeamsMembers membersInPeriod = new TeamsMembers();
        // Copied into a TeamsMembers because getUsersFromTeamMembers reads users from that type.
        for (TeamMemberModel memberModel : teamMemberModels)
        {
            membersInPeriod.add(memberModel);
        }
        final Set<Integer> teamIds = Sets.newHashSet(teamId);
        final TeamsMembers groupModels = getGroupModels(teamIds, teamMemberModels);
        final TeamsMembersCollection teamMembers = new TeamsMembersCollection(membersInPeriod, groupModels);
        return ServiceOutcomeImpl.ok(teamMembers);
    }

    /**
     * Go through user team members and fill the data structure with user group names.
     *
     * @param teamIds id
     * @param userMembers user team members that get the names of their groups in the team
     * @return TeamsMembers
     */
    private TeamsMembers getGroupModels(Set<Integer> teamIds, Collection<TeamMemberModel> userMembers)
    {
        // Group members of all the given teams. User members are changed only when there is at
        // least one group.
        final TeamsMembers groupModels = aoService.getAllTeamMembers(teamIds, TeamMember.Type.GROUP);
        if (groupModels.any())
        {
            Map<String, Collection<String>> usersGroups = Maps.newHashMap();
            for (TeamMemberModel userMember : userMembers)
            {
                // Group names are fetched once per user key and cached, so a user in several teams
                // is looked up once. A key that resolves to no user is not cached and is looked up
                // again for each of its entries.
                if (!usersGroups.containsKey(userMember.getMemberKey()))
                {
                    TempoUser user = userRepository.getUserByKey(userMember.getMemberKey());
                    if (user != null)
                    {
                        Collection<String> groupsForUser = Lists.newArrayList(tempoTeamsGroupManager.getGroupNamesForUser(user));
                        usersGroups.put(userMember.getMemberKey(), groupsForUser);
                    }
                }

                final Collection<String> groupsForUser = usersGroups.get(userMember.getMemberKey());
                if (groupsForUser != null)
                {
                    // Filtered rather than narrowed in place, so the user's cached list keeps every
                    // group for the next team.
                    Collection<String> groupsInTeam = Collections2.transform(groupModels.get(userMember.getTeamId()), memberToKey);
                    userMember.addGroupNames(Collections2.filter(groupsForUser, groupsInTeam::contains));
                }
            }
        }
        return groupModels;
    }

    private ServiceOutcome<Collection<TeamMember>> getUsers(int teamId, boolean expandGroupMembers, boolean activeOnly,
                                                            LocalDate localDate)
    {
        // Single-team form of the set-based getUsers.
        return getUsers(Sets.newHashSet(teamId), expandGroupMembers, activeOnly, localDate);
    }

    @Override
    public ServiceOutcome<TeamMember> getTeamMember(int id)
    {
        TeamMemberModel memberModel = aoService.getTeamMember(id);

        // Fails when there is no member with this id, or when the current user may not view the
        // member's team.
        ErrorCollection errors = validateForBrowseTeamPermission(memberModel);
        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors, null);
        }

        TempoUser user = userRepository.getUserByKey(memberModel.getMemberKey());

        // Add group names.
        if (user != null)
        {
            Collection<String> groupsInTeam = Collections2.transform(aoService.getAllTeamMembers(memberModel.getTeamId(), TeamMember.Type.GROUP), memberToKey);
            // Keeps the team's group names that are also the user's groups.
            groupsInTeam.retainAll(tempoTeamsGroupManager.getGroupNamesForUser(user));
            memberModel.addGroupNames(groupsInTeam);
        }

        return ServiceOutcomeImpl.ok(new TeamMemberBuilder(memberModel, userRepository).build());
    }

    @Override
    public ServiceResult updateTeamMember(TeamMember member)
    {
        // Manage permission is checked on the team id given in the request.
        ErrorCollection errors = validateMemberForManageTeams(member);
        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors, null);
        }

        TeamMemberModel currentMemberModel = aoService.getTeamMember(member.getId());

        if (currentMemberModel == null)
        {
            return ServiceOutcomeImpl.from(teamMemberNotFoundError());
        }

        TeamMemberModel memberModel = new TeamMemberModel(member);

        // For group members the key is the group name itself, as in addTeamMember.
        if (member.getType().equals(TeamMember.Type.GROUP))
        {
            memberModel.setMemberKey(member.getMemberName());
            // Validate only when the group was changed
            if (!currentMemberModel.getMemberKey().equals(member.getMemberName()))
            {
                errors = validateGroupMember(member);
            }
        }
        else
        {

            // Resolved even when unknown, so the key below is set whether or not the user exists.
            TempoUser user = userRepository.getUserByNameEvenWhenUnknown(member.getMemberName());
            memberModel.setMemberKey(user.getKey());

            // Validate only when the user was changed
            if (!user.getKey().equals(currentMemberModel.getMemberKey()))
            {
                errors = validateUserMember(member, true);
            }
        }

        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors, null);
        }
        aoService.updateTeamMember(memberModel);

        // Success returns an outcome holding the still-empty error collection and no value.
        return new ServiceOutcomeImpl(errors);
    }

    @Override
    public ServiceOutcome<TeamMember> addTeamMember(TeamMember member)
    {
        ErrorCollection errors = validateMemberForManageTeams(member);
        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors, null);
        }

        // The checks run in order: team management permission, Tempo product access of a user
        // member, then group or user validation. The first failing stage ends the call.
        errors = validateTempoProductAccess(member);
        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors, null);
        }

        TeamMemberModel model = new TeamMemberModel(member);

        if (TeamMember.Type.GROUP.equals(member.getType()))
        {
            errors = validateGroupMember(member);
            if (errors.hasAnyErrors())
            {
                return ServiceOutcomeImpl.from(errors, null);
            }
            // Groups are stored under their name; users, below, under their user key.
            model.setMemberKey(member.getMemberName());
        }
        else
        {
            errors = validateUserMember(member, false);
            if (errors.hasAnyErrors())
            {
                return ServiceOutcomeImpl.from(errors, null);
            }
            // The key is resolved even for an unknown user name, since validateUserMember on add
            // does not require the user to exist.
            model.setMemberKey(userRepository.getUserByNameEvenWhenUnknown(member.getMemberName()).getKey());
        }

        TeamMemberModel newModel = aoService.addTeamMember(model);
        TeamMember newMember = new TeamMemberBuilder(newModel, userRepository).build();
        return ServiceOutcomeImpl.ok(newMember);
    }

    /**
     * Creates a user member in the team with one membership using the default role. All input
     * checks run before anything is stored; the member is then added through addTeamMember with
     * its full checks, and its membership through addTeamMembership.
     */
    @Override
    public ServiceOutcome<TeamMember> addTeamMemberWithMembership(TempoUser user, int teamId, @Nullable LocalDate from,
                                                                  @Nullable LocalDate to, @Nullable Integer availability)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        if (user == null)
        {
            errors.addError("member", i18nResources.getText("tempo-teams.error.null.user"));
            return ServiceOutcomeImpl.from(errors);
        }

        // Dates and availability errors are collected together. A null availability passes and
        // becomes 100 in createMembership.
        validateMembershipDates(errors, LocalDateRange.withEndExclusive(from, to));
        validateMembershipAvailability(errors, availability);
        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors);
        }
        final ServiceOutcome<TeamRole> roleOutcome = teamRoleService.getDefaultTeamRole();
        // The default role is fetched before any write, so a missing role stops the call with
        // nothing stored.
        if (!roleOutcome.isValid())
        {
            return ServiceOutcomeImpl.from(roleOutcome.getErrorCollection());
        }
        final ServiceOutcome<TeamMember> memberServiceOutcome =
                addTeamMember(new TeamMemberBuilder(teamId, 0, user).build());
        if (!memberServiceOutcome.isValid())
        {
            return ServiceOutcomeImpl.from(memberServiceOutcome.getErrorCollection());
        }

        // Add membership.
        final TeamMember newMember = memberServiceOutcome.getReturnedValue();
        final TeamMembership membership =
                createMembership(from, to, availability, roleOutcome.getReturnedValue(), newMember);
        final ServiceOutcome<TeamMembership> membershipOutcome = addTeamMembership(membership);
        // On failure the membership errors are returned; the member added above stays stored.
        if (!membershipOutcome.isValid())
        {
            return ServiceOutcomeImpl.from(membershipOutcome.getErrorCollection());
        }

        return memberServiceOutcome;
    }

    /**
     * Builds the membership for addTeamMemberWithMembership. The team and member ids come from the
     * stored member, and the end date is exclusive.
     */
    private TeamMembership createMembership(@Nullable LocalDate from, @Nullable LocalDate to, @Nullable Integer availability,
                                            TeamRole role, TeamMember newMember)
    {
        TeamMembershipBuilder membershipBuilder = new TeamMembershipBuilder();
        membershipBuilder.teamMemberId(newMember.getId());
        membershipBuilder.teamId(newMember.getTeamId());
        membershipBuilder.dateRange(LocalDateRange.withEndExclusive(from, to));
        // A missing availability becomes 100.
        membershipBuilder.availability(availability != null ? availability : 100);
        membershipBuilder.teamRole(role);
        return membershipBuilder.build();
    }

    @Override
    public ServiceResult deleteMember(int memberId)
    {
        // The member must exist and the current user must be able to manage its team.
        ErrorCollection errors = validateMemberModelForManageTeams(memberId);
        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors, null);
        }
        aoService.deleteMember(memberId);
        return new ServiceOutcomeImpl(errors);
    }

    /**
     * Performs no permission check. With expandGroups, each group member is replaced by its
     * group's users, built as USER models with only type, key and team id set; direct users are
     * added first, then those users.
     */
    @Override
    public ServiceOutcome<Set<TeamMember>> getAllTeamMembersInPeriod(int teamId, LocalDateRange dateRange,
                                                                     boolean expandGroups)
    {
        final Collection<TeamMemberModel> teamMemberModels = aoService.getAllTeamMembersForPeriod(teamId, dateRange);

        Set<TeamMember> allTeamMembersInPeriod = Sets.newHashSet();
        if (expandGroups)
        {
            Set<TeamMember> usersInTeamThroughGroup = Sets.newHashSet();
            for (TeamMemberModel teamMember : teamMemberModels)
            {
                if (TeamMember.Type.GROUP.equals(teamMember.getType()))
                {
                    Collection<TempoUser> usersInGroup = tempoTeamsGroupManager.getTempoUsersInGroup(teamMember.getMemberKey());
                    for (TempoUser user : usersInGroup)
                    {
                        TeamMemberModel memberModel = new TeamMemberModel();
                        memberModel.setType(TeamMember.Type.USER);
                        memberModel.setMemberKey(user.getKey());
                        memberModel.setTeamId(teamMember.getTeamId());

                        // Collected in a separate set and added after the loop, so group-derived
                        // users follow the direct ones.
                        usersInTeamThroughGroup.add(modelToMember.apply(memberModel));
                    }
                }
                else
                {
                    allTeamMembersInPeriod.add(modelToMember.apply(teamMember));
                }
            }
            allTeamMembersInPeriod.addAll(usersInTeamThroughGroup);
        }
        else
        {
            allTeamMembersInPeriod.addAll(Collections2.transform(teamMemberModels, modelToMember));
        }

        return ServiceOutcomeImpl.ok(allTeamMembersInPeriod);
    }

    /**
     * Deactivates a team member and returns the deactivated team membership.
     *
     * @param memberId The team member id.
     * @return {@link TeamMembership}
     */
    @Override
    public ServiceOutcome<TeamMembership> deactivateMember(int memberId)
    {
        ErrorCollection errors = validateMemberModelForManageTeams(memberId);
        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors, null);
        }
        // The member must have a membership active today; otherwise nothing is changed and a
        // dateTo error is returned.
        if (aoService.getActiveMembership(memberId, LocalDate.now()) == null)
        {
            errors.addError("dateTo", i18nResources.getText("tempo-teams.error.member.not.active"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
            return ServiceOutcomeImpl.from(errors, null);
        }

        final TeamMembershipModel model = aoService.deactivateMember(memberId);
        if (model == null)
        {
            // The error reports membership id 0 because no membership model came back.
            return ServiceOutcomeImpl.from(teamMembershipNotFoundError(0));
        }

        return ServiceOutcomeImpl.ok(modelToMembership.apply(model));
    }

    /**
     * Returns all team memberships for the team member of all dates.
     *
     * @param memberId The team member id.
     * @return Collection<TeamMembership>
     */
    @Override
    public ServiceOutcome<Collection<TeamMembership>> getAllTeamMembershipsForMember(int memberId)
    {
        TeamMemberModel currentMemberModel = aoService.getTeamMember(memberId);
        // Fails when there is no such member or the current user may not view its team.
        ErrorCollection errors = validateForBrowseTeamPermission(currentMemberModel);
        if(errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors, null);
        }
        return ServiceOutcomeImpl.ok(
                Collections2.transform(aoService.getTeamMembershipsForMember(memberId), modelToMembership));
    }

    @Override
    public ServiceOutcome<TeamMembership> getTeamMembership(int id)
    {
        final TeamMembershipModel model = aoService.getTeamMembership(id);
        if (model == null)
        {
            return ServiceOutcomeImpl.from(teamMembershipNotFoundError(id));
        }

        // View permission is checked on the membership's team, loaded by id from the model.
        ErrorCollection errors = teamAccessManager.validateIsAllowedToViewTeam(authContext.getAuthenticatedUser(), getTeamFromModel(
                aoService.getTeam(model.getTeamId())));

        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors);
        }

        TeamMembership membership = new TeamMembershipBuilder(model, i18nResources).build();

        return ServiceOutcomeImpl.ok(membership);
    }

    @Override
    public ServiceResult deleteTeamMembership(int membershipId)
    {
        TeamMembershipModel currentMembershipModel = aoService.getTeamMembership(membershipId);
        // The membership must exist and the current user must be able to manage its team before
        // the delete.
        ErrorCollection errors = validateMembershipModelForManageTeams(membershipId, currentMembershipModel);
        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors, null);
        }
        aoService.deleteTeamMembership(membershipId);
        return new ServiceOutcomeImpl(errors);
    }

    @Override
    public ServiceOutcome<Collection<com.pridedor.team.rest.v2.TeamMembership>> getMembershipsForGroup(String groupName)
    {
        // Performs no permission check.
        return ServiceOutcomeImpl.ok(aoService.getAllMembershipsForGroup(groupName));
    }

    /**
     * Adds every active user of the given groups as a direct user member with a default
     * membership, skipping users who already have an active membership in the team today. Only
     * manage permission is checked; the groups are not checked to exist.
     */
    @Override
    public ServiceOutcome<Collection<TeamMember>> addUsersFromGroupsToTeam(int teamId, List<String> groupNames)
    {
        ErrorCollection canManageValidation = validateCanManageTeam(teamId);
        if (canManageValidation.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(canManageValidation);
        }

        // A hash set, so a user found in several groups is added once as far as TempoUser equality
        // allows.
        Set<TempoUser> usersToBeAdded = Sets.newHashSet();
        for (String groupName : groupNames)
        {
            usersToBeAdded.addAll(tempoTeamsGroupManager.getActiveTempoUsersInGroupIgnoringCache(groupName));
        }
        TeamRoleModel defaultRole = new TeamRoleModelImpl(teamRoleService.getDefaultTeamRole().getReturnedValue());
        Collection<TeamMemberModel> addedMembers = Lists.newArrayList();
        // Active as of today; a user whose memberships have all ended is added again as a new
        // member.
        List<TeamMemberModel> activeUsers = aoService.getActiveTeamMembers(teamId, TeamMember.Type.USER, LocalDate.now());
        for (TempoUser tempoUser : usersToBeAdded)
        {
            TeamMemberModel memberModel = new TeamMemberModel(tempoUser, teamId);
            // List.contains relies on TeamMemberModel equality between the freshly built model and
            // the stored ones.
            if (activeUsers.contains(memberModel))
            {
                // User is already an active member of the team
                continue;
            }

            TeamMemberModel addedMemberModel = aoService.addTeamMember(memberModel);
            aoService.addTeamMembership(getDefaultMembership(addedMemberModel, defaultRole));
            addedMembers.add(addedMemberModel);
        }

        return ServiceOutcomeImpl.ok(Collections2.transform(addedMembers, modelToMember));
    }

    /**
     * Adds each named group as a group member with a default membership. Manage permission and
     * group existence are checked first; one error is reported for each group that does not exist.
     */
    @Override
    public ServiceOutcome<Collection<TeamMember>> addGroupsToTeam(int teamId, List<String> groupNames)
    {
        ErrorCollection canManageValidation = validateCanManageTeam(teamId);
        if (canManageValidation.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(canManageValidation);
        }

        ErrorCollection groupsExistsValidation = validateGroupsExist(groupNames);
        if (groupsExistsValidation.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(groupsExistsValidation);
        }

        TeamRoleModel defaultRole = new TeamRoleModelImpl(teamRoleService.getDefaultTeamRole().get());
        Collection<TeamMemberModel> addedGroupMembers = Lists.newArrayList();

        // Groups already in the team are skipped without an error.
        for (String groupName : newTeamMemberGroupNames(teamId, groupNames))
        {
            TeamMemberModel addedGroupMember = aoService.addTeamMember(asGroupMemberModel(teamId, groupName));
            aoService.addTeamMembership(getDefaultMembership(addedGroupMember, defaultRole));
            addedGroupMembers.add(addedGroupMember);
        }

        return ServiceOutcomeImpl.ok(Collections2.transform(addedGroupMembers, modelToMember));
    }

    @Override
    public ServiceOutcome<TeamMembership> addTeamMembership(TeamMembership teamMembership)
    {
        // Manage permission on the membership's team comes first; field and overlap checks follow
        // in validateMembership.
        ErrorCollection errors = validateMembershipForManageTeams(teamMembership);
        if (errors.hasAnyErrors())
        {
            return new ServiceOutcomeImpl<>(errors);
        }

        TeamMembershipModel model = new TeamMembershipModel(teamMembership);
        errors = validateMembership(errors, model);
        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors, null);
        }
        TeamMembershipModel newModel = aoService.addTeamMembership(model);
        TeamMembership membership = modelToMembership.apply(newModel);
        // Returned with the error collection, which is empty at this point.
        return new ServiceOutcomeImpl<>(errors, membership);
    }

    @Override
    public ServiceOutcome<TeamMembership> updateTeamMembership(TeamMembership teamMembership)
    {
        ErrorCollection errors = validateMembershipForManageTeams(teamMembership);
        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors, null);
        }

        // The stored membership must exist before the update is checked further.
        TeamMembershipModel currentMembershipModel = aoService.getTeamMembership(teamMembership.getId());
        if (currentMembershipModel == null)
        {
            return ServiceOutcomeImpl.from(teamMembershipNotFoundError(teamMembership.getId()));
        }

        TeamMembershipModel membershipModel = new TeamMembershipModel(teamMembership);
        // The member is always the stored one, so an update cannot move a membership to another
        // member.
        membershipModel.setTeamMemberId(currentMembershipModel.getTeamMemberId());

        errors = validateMembership(errors, membershipModel);
        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors, null);
        }
        TeamMembershipModel updatedModel = aoService.updateTeamMembership(membershipModel);
        TeamMembership membership = modelToMembership.apply(updatedModel);

        return ServiceOutcomeImpl.ok(membership);
    }

    @Override
    public ServiceOutcome<TeamMembership> getActiveMembership(int memberId, LocalDate date)
    {
        // Copy the given date into a new LocalDate
        LocalDate localDate = new LocalDate(date);
        // Looks for a membership of this member that covers the given date.
        TeamMembershipModel membershipModel = aoService.getActiveMembership(memberId, localDate);
        ErrorCollection errors = new SimpleErrorCollection();
        
        if (membershipModel == null)
        {
            errors.addError("member", i18nResources.getText("tempo-teams.roles.error.no.active.membership"),
                            ErrorCollection.Reason.NOT_FOUND);
            return ServiceOutcomeImpl.from(errors, null);
        }
        TeamModel teamModel = aoService.getTeam(membershipModel.getTeamId());
        
        // View permission is checked on the membership's team after it is found, so a missing
        // membership is reported as not found even to users who may not view the team.
        errors = teamAccessManager.validateIsAllowedToViewTeam(authContext.getAuthenticatedUser(), getTeamFromModel(teamModel));
        if (errors.hasAnyErrors())
        {
            return ServiceOutcomeImpl.from(errors, null);
        }
        TeamMembership activeMembership = modelToMembership.apply(membershipModel);
        return ServiceOutcomeImpl.ok(activeMembership);
    }

    /**
     * Maps each team id to the user's memberships inside the period. Teams reached only through a
     * group get one default-role membership covering the whole period; teams with direct
     * memberships get those memberships trimmed to the period, with gaps filled by group
     * memberships when the user is also in the team through a group.
     */
    @Override
    public ServiceOutcome<Map<Integer, Collection<TeamMembership>>> getMembershipsForUserInPeriod(final TempoUser user,
                                                                                                  final LocalDate from,
                                                                                                  final LocalDate to)
    {
        final ErrorCollection errors = new SimpleErrorCollection();
        if (user == null)
        {
            addUserNotFoundError(errors, null);
            return ServiceOutcomeImpl.from(errors, null);
        }
        // Both ends are required here, unlike getMembershipsForUser.
        if (from == null || to == null)
        {
            errors.addError("dates", i18nResources.getText("tempo-teams.error.dates.invalid"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
            return ServiceOutcomeImpl.from(errors, null);
        }

        Set<Integer> userTeamIds = Sets.newHashSet();

        // A lazy transform view; each contains call below walks the group teams again.
        final Collection<Integer> groupTeamIds = Collections2.transform(
                aoService.getTeamsWhereMemberThroughGroup(tempoTeamsGroupManager.getGroupNamesForUser(user)), teamToTeamId);

        // Add team ids where user is a member through a group to the result.
        userTeamIds.addAll(groupTeamIds);

        Map<Integer, Set<TeamMembershipModel>> membershipModelsMap =
                aoService.getUserMembershipsForUserInPeriod(user.getKey(), LocalDateRange.withEndExclusive(from, to));

        // The union of group-reached and directly-joined team ids, with no duplicates.
        userTeamIds.addAll(membershipModelsMap.keySet());

        Map<Integer, Collection<TeamMembership>> memberships = Maps.newHashMap();

        for (int teamId : userTeamIds)
        {
            List<TeamMembershipModel> userMemberships = Lists.newArrayList();

            if (membershipModelsMap.containsKey(teamId))
            {
                Set<TeamMembershipModel> membershipModels = membershipModelsMap.get(teamId);
                // The set is copied to a list, and trimming works on the order that set yields.
                userMemberships.addAll(
                        trimMembershipsWithGroupsAndDates(Lists.newArrayList(membershipModels),
                                from, to, groupTeamIds.contains(teamId)));
            }
            else
            {
                userMemberships.add(createGroupMembership(from, to, teamId));
            }

            memberships.put(teamId, Lists.newArrayList(Collections2.transform(userMemberships, modelToMembership)));
        }

        return ServiceOutcomeImpl.ok(memberships);
    }

    @Override
    public Collection<TeamMembership> getConflictingMemberships(Collection<TeamMembership> teamMemberships, Collection<TeamMembership> otherMemberships)
    {
        // Only the first collection is checked for null; the other is passed as is to each
        // membership.
        if(teamMemberships == null)
        {
            throw new IllegalArgumentException("TeamMemberships cannot be null.");
        }

        Collection<TeamMembership> conflictingMemberships = Lists.newArrayList();
        for(TeamMembership teamMembership : teamMemberships)
        {
            conflictingMemberships.addAll(teamMembership.getConflictingMemberships(otherMemberships));
        }

        return conflictingMemberships;
    }

    /**
     * Clamps a member's memberships to the period and, when fillWithGroups is set, fills uncovered
     * stretches with default-role group memberships. Stored models are changed in place. Example
     * with days: period 1 to 30, memberships 5–10 and 15–open, filled, gives G 1–5, M 5–10, G
     * 10–15, M 15–30; not filled, gives M 5–10 and M 15–30.
     */
    private List<TeamMembershipModel> trimMembershipsWithGroupsAndDates(List<TeamMembershipModel> models, LocalDate from, LocalDate to, boolean fillWithGroups)
    {
        if (models == null || models.isEmpty())
        {
            return Lists.newArrayList();
        }

        List<TeamMembershipModel> trimmedModels = Lists.newArrayList();

        TeamMembershipModel firstModel = models.iterator().next();
        int teamId = firstModel.getTeamId();

        // A first membership starting after the period start leaves a gap only when filling;
        // otherwise an open or earlier start is moved to the period start.
        if (fillWithGroups && firstModel.getFromDate() != null && firstModel.getFromDate().isAfter(from))
        {
            trimmedModels.add(createGroupMembership(from, firstModel.getFromDate(), teamId));
        }
        else if (firstModel.getFromDate() == null || TempoTeamsDateUtil.isBeforeOrEqual(firstModel.getFromDate(), from))
        {
            firstModel.setFromDate(from);
        }

        trimmedModels.add(firstModel);
        for (int i = 1; i < models.size(); i++)
        {
            TeamMembershipModel nextModel = models.get(i);
            TeamMembershipModel lastModel = models.get(i-1);
            // Any mismatch between one end and the next start is filled, one group membership per
            // gap.
            if (fillWithGroups && !nextModel.getFromDate().equals(lastModel.getToDate()))
            {
                trimmedModels.add(createGroupMembership(lastModel.getToDate(), nextModel.getFromDate(), teamId));
            }

            trimmedModels.add(nextModel);
        }

        // The last element is always a stored membership, since group memberships are only added
        // before stored ones here.
        TeamMembershipModel lastModel = trimmedModels.get(trimmedModels.size() - 1);
        // An open or later end is clamped to the period end; an earlier end is extended by a group
        // membership only when filling.
        if (lastModel.getToDate() == null || lastModel.getToDate().isAfter(to))
        {
            lastModel.setToDate(to);
        }
        else if (fillWithGroups && lastModel.getToDate().isBefore(to))
        {
            trimmedModels.add(createGroupMembership(lastModel.getToDate(), to, teamId));
        }

        return trimmedModels;
    }

    /**
     * Sets the member id, default availability and role; no dates are set and the team id is not
     * set here.
     */
    private TeamMembershipModel getDefaultMembership(TeamMemberModel memberModel, TeamRoleModel defaultRole)
    {
        TeamMembershipModel defaultMembership = new TeamMembershipModel();
        defaultMembership.setTeamMemberId(memberModel.getId());
        defaultMembership.setAvailability(Integer.valueOf(TeamsConstants.DEFAULT_AVAILABILITY));
        defaultMembership.setTeamRoleModel(defaultRole);

        return defaultMembership;
    }

    /**
     * Builds an unsaved group membership for reporting. If the default role cannot be read, it
     * carries no role.
     */
    private TeamMembershipModel createGroupMembership(LocalDate start, LocalDate end, int teamId)
    {
        ServiceOutcome<TeamRole> teamRoleOutcome = getDefaultTeamRole();
        TeamMembershipModel groupMembership = new TeamMembershipModel();
        groupMembership.setDateRange(LocalDateRange.withEndExclusive(start, end));
        if (teamRoleOutcome.isValid())
        {
            groupMembership.setTeamRoleModel(new TeamRoleModelImpl(teamRoleOutcome.getReturnedValue()));
        }
        groupMembership.setTeamId(teamId);
        groupMembership.setAvailability(Integer.valueOf(TeamsConstants.DEFAULT_AVAILABILITY));
        return groupMembership;
    }

    private TeamMemberModel asGroupMemberModel(int teamId, String groupName)
    {
        TempoGroup group = tempoTeamsGroupManager.getTempoGroupEvenWhenUnknown(groupName);
        // Built with member id 0; the store assigns the id when the model is added.
        TeamMember groupMember = new TeamMemberBuilder(teamId, 0, group).build();

        return new TeamMemberModel(groupMember);
    }

    private Collection<String> newTeamMemberGroupNames(int teamId, Collection<String> groupNames)
    {
        // One store lookup per name; names already present as group members of the team are
        // dropped.
        return groupNames.stream()
                .filter(groupName -> aoService.getTeamMemberByKey(groupName, TeamMember.Type.GROUP, teamId) == null)
                .collect(Collectors.toList());
    }

    /**
     * A null member gives member not found; otherwise view permission on the member's team is
     * checked.
     */
    private ErrorCollection validateForBrowseTeamPermission(TeamMemberModel memberModel)
    {
        if (memberModel == null)
        {
            return teamMemberNotFoundError();
        }
        return teamAccessManager.validateIsAllowedToViewTeam(authContext.getAuthenticatedUser(),
                getTeamFromModel(aoService.getTeam(memberModel.getTeamId())));
    }

    private ErrorCollection validateMembershipForManageTeams(TeamMembership teamMembership)
    {
        // A null membership is reported as not found with id 0.
        if (teamMembership == null)
        {
            return teamMembershipNotFoundError(0);
        }

        return validateCanManageTeam(teamMembership.getTeamId());
    }

    private ErrorCollection validateMemberModelForManageTeams(int memberId)
    {
        // The member is loaded so its stored team, not a caller-given one, is checked.
        final TeamMemberModel currentMemberModel = aoService.getTeamMember(memberId);
        if (currentMemberModel == null)
        {
            return teamMemberNotFoundError();
        }

        return validateCanManageTeam(currentMemberModel.getTeamId());
    }

    private ErrorCollection validateMemberForManageTeams(TeamMember member)
    {
        if (member == null)
        {
            return teamMemberNotFoundError();
        }

        // Checks the team id carried by the member as given by the caller.
        return validateCanManageTeam(member.getTeamId());
    }

    private ErrorCollection validateTempoProductAccess(TeamMember member)
    {
        ErrorCollection errors = new SimpleErrorCollection();

        // Group members skip this check; a user member must have product access, looked up even
        // when the user name is unknown.
        if (!TeamMember.Type.GROUP.equals(member.getType())
                && !tempoAccessService.hasAnyTempoProductAccess(userRepository.getUserByNameEvenWhenUnknown(member.getMemberName())))
        {
            errors.addError("user", i18nResources.getText("tempo-teams.roles.error.user.invalid.access"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        return errors;
    }

    /**
     * Validates if a user can manage the given team.
     *
     * @param teamId the team id
     * @return the validation errors, empty if the team can be managed
     */
    private ErrorCollection validateCanManageTeam(int teamId)
    {
        TeamModel teamModel = aoService.getTeam(teamId);
        return validateCanManageTeam(teamModel);
    }


    /**
     * Returns the access manager's errors when manage permission is refused, and a new empty
     * collection when allowed.
     */
    private ErrorCollection validateCanManageTeam(TeamModel teamModel)
    {
        if (teamModel == null)
        {
            return teamNotFoundError();
        }

        ErrorCollection teamManageValidation = teamAccessManager.validateManageTeamPermissionForUser(authContext.getAuthenticatedUser(), getTeamFromModel(teamModel));
        if (teamManageValidation.hasAnyErrors())
        {
            return teamManageValidation;
        }

        return new SimpleErrorCollection();
    }


    private ErrorCollection validateMembershipModelForManageTeams(int membershipId, TeamMembershipModel currentMembershipModel)
    {
        if (currentMembershipModel == null)
        {
            return teamMembershipNotFoundError(membershipId);
        }
        // Uses the team stored on the membership, not one given by the caller.
        return validateCanManageTeam(currentMembershipModel.getTeamId());
    }
    
    private ErrorCollection validateGroupsExist(List<String> groupNames)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        // Every name is checked, so all missing groups are reported together.
        for (String groupName : groupNames)
        {
            if (tempoTeamsGroupManager.getTempoGroup(groupName) == null)
            {
                addGroupNotFoundError(errors, groupName);
            }
        }

        return errors;
    }

    /**
     * Validates the membership.
     *
     * @param errors the collection the errors are added to
     * @param model the membership to validate
     * @return the given error collection
     */
    private ErrorCollection validateMembership(ErrorCollection errors, TeamMembershipModel model)
    {
        // All field checks run and add to the same collection; the overlap query runs only when
        // none failed.
        validateRole(errors, model);

        validateMembershipDatesFormat(errors, model.getDateRange());
        validateMembershipDates(errors, model.getDateRange());

        validateMembershipAvailabilityFormat(errors, model.getAvailability());
        validateMembershipAvailability(errors, model.getAvailability());
        if (errors.hasAnyErrors())
        {
            return errors;
        }

        Collection<TeamMembershipModel> overlappingMemberships = aoService.getMembershipsForMemberInPeriod(model.getTeamMemberId(), model.getDateRange());
        // An overlapping membership of a non-user member fails with the group message, any other
        // overlap with the plain one. One with the same id as the membership being saved is its
        // own stored version, which an update may overlap. The first failing overlap ends the
        // check.
        for (TeamMembershipModel overlapModel : overlappingMemberships)
        {
            // getTeamMember applies the view check too; when it fails, an overlap with another id
            // still fails with the plain overlap message.
            ServiceOutcome<TeamMember> teamMember = getTeamMember(overlapModel.getTeamMemberId());
            if (overlapModel.getId() != model.getId() && teamMember.isValid() && !teamMember.get().getType().equals(TeamMember.Type.USER))
            {
                errors.addError("dateFrom", i18nResources.getText("tempo-teams.roles.error.membership.overlap.group"),
                        ErrorCollection.Reason.VALIDATION_FAILED);
                return errors;
            }

            if (overlapModel.getId() != model.getId())
            {
                errors.addError("dateFrom", i18nResources.getText("tempo-teams.roles.error.membership.overlap"),
                        ErrorCollection.Reason.VALIDATION_FAILED);
                return errors;
            }
        }
        return errors;
    }

    private void validateRole(ErrorCollection errors, TeamMembershipModel model)
    {
        // The role model is expected to be present; only its id is compared with the invalid-role
        // constant.
        if (model.getTeamRoleModel().getId() == TeamsConstants.INVALID_ROLE)
        {
            errors.addError("role", i18nResources.getText("tempo-teams.roles.error.invalid.role"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }
    }

    private void validateMembershipDatesFormat(ErrorCollection errors, LocalDateRange dateRange)
    {
        // Badly formatted dates arrive as a marker value in the range; each end is checked
        // separately, so both can fail.
        if (TeamsConstants.DATE_INVALID_FORMAT.equals(dateRange.getStartInclusive()))
        {
            errors.addError("dateFrom", i18nResources.getText("tempo-teams.error.date.invalid.format"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        if (TeamsConstants.DATE_INVALID_FORMAT.equals(dateRange.getEndExclusive()))
        {
            errors.addError("dateTo", i18nResources.getText("tempo-teams.error.date.invalid.format"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }
    }

    private void validateMembershipDates(ErrorCollection errors, LocalDateRange dateRange)
    {
        // An empty range, as the range itself reports it, is reported under dateFrom with the
        // to-before-from message.
        if (dateRange.isEmpty())
        {
            errors.addError("dateFrom", i18nResources.getText("tempo-teams.roles.error.to.before.from"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }
    }

    private void validateMembershipAvailabilityFormat(ErrorCollection errors, int availability)
    {
        // A badly formatted availability arrives as a marker number.
        if (availability == TeamsConstants.WRONG_AVAILABILITY_FORMAT)
        {
            errors.addError("availability", i18nResources.getText("tempo-teams.roles.error.wrong.format"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }
    }

    private void validateMembershipAvailability(ErrorCollection errors, Integer availability)
    {
        // Null passes; otherwise 0 to 100 inclusive. Example: 0 and 100 pass, 101 or -1 fail.
        if(availability != null &&  (availability < 0 || availability > 100) )
        {
            errors.addError("availability", i18nResources.getText("tempo-teams.roles.error.availability"),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }
    }

    private ErrorCollection teamMemberNotFoundError()
    {
        ErrorCollection errors = new SimpleErrorCollection();
        addTeamMemberNotFoundError(errors);
        return errors;
    }

    private void addTeamMemberNotFoundError(ErrorCollection errors)
    {
        // Unlike team not found, this error has no reason tagged.
        errors.addError("member", i18nResources.getText("tempo-teams.member.not.found"));
    }

    /**
     * The group must exist, then must not already be a group member of the team; the first failure
     * ends the check.
     */
    private ErrorCollection validateGroupMember(TeamMember member)
    {
        ErrorCollection errors = new SimpleErrorCollection();

        if (tempoTeamsGroupManager.getTempoGroup(member.getMemberName()) == null)
        {
            addGroupNotFoundError(errors, member.getMemberName());
            return errors;
        }

        if (aoService.getTeamMemberByKey(member.getMemberName(), TeamMember.Type.GROUP, member.getTeamId()) != null)
        {
            addGroupExistsInTeamError(errors, member.getMemberName());
            return errors;
        }

        return errors;
    }

    /**
     * On update the user must exist and must not be a member of the team at all. On add an unknown
     * user is allowed, and an existing member of the team is refused only if it has a membership
     * active today.
     */
    private ErrorCollection validateUserMember(TeamMember member, boolean isUpdate)
    {
        ErrorCollection errors = new SimpleErrorCollection();

        if (isUpdate)
        {
            final TempoUser user = userRepository.getUserByName(member.getMemberName());
            if (user == null)
            {
                addUserNotFoundError(errors, member.getMemberName());
                return errors;
            }

            if (aoService.getTeamMemberByKey(user.getKey(), TeamMember.Type.USER, member.getTeamId()) != null)
            {
                addUserExistsInTeamError(errors, member.getMemberName());
                return errors;
            }
        }
        else
        {
            TempoUser user = userRepository.getUserByNameEvenWhenUnknown(member.getMemberName());
            TeamMemberModel memberModel = aoService.getTeamMemberByKey(user.getKey(), TeamMember.Type.USER, member.getTeamId());

            if (memberModel != null)
            {
                if (aoService.getActiveMembership(memberModel.getId(), LocalDate.now()) != null)
                {
                    errors.addError("member", i18nResources.getText("tempo-teams.roles.error.user.active"), ErrorCollection.Reason.VALIDATION_FAILED);
                    return errors;
                }
            }
        }

        return errors;
    }

    /**
     * These four helpers add errors under the "member" key, each with the name in its message and
     * no reason tagged.
     */
    private void addUserExistsInTeamError(ErrorCollection errors, String userName)
    {
        errors.addError("member", i18nResources.getText("tempo-teams.roles.error.user.exists", userName));
    }
    
    private void addUserNotFoundError(ErrorCollection errors, String userName)
    {
        errors.addError("member", i18nResources.getText("tempo-teams.error.invalid.user", userName));
    }

    private void addGroupExistsInTeamError(ErrorCollection errors, String groupName)
    {
        errors.addError("member", i18nResources.getText("tempo-teams.roles.error.group.exists", groupName));
    }

    private void addGroupNotFoundError(ErrorCollection errors, String groupName)
    {
        errors.addError("member", i18nResources.getText("tempo-teams.roles.error.invalid.group", groupName));
    }

    /**
     * The membership id appears in the message and the error is tagged NOT_FOUND.
     */
    private ErrorCollection teamMembershipNotFoundError(int membershipId)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        addTeamMembershipNotFoundError(errors, membershipId);
        return errors;
    }

    private void addTeamMembershipNotFoundError(ErrorCollection errors, int membershipId)
    {
        errors.addError("member", i18nResources.getText("tempo-teams.manage.service.membership.not.found", membershipId),
                ErrorCollection.Reason.NOT_FOUND);
    }

    private ServiceOutcome<Team> teamNameAlreadyExistsError(String name)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        errors.addError("name", i18nResources.getText("tempo-teams.manage.service.error.name.exists", name),
                ErrorCollection.Reason.VALIDATION_FAILED);
        // Used by create and update; the error is under "name" and the outcome has no value.
        return new ServiceOutcomeImpl<Team>(errors);
    }

    private ServiceOutcome<Team> anUnexpectedError(Exception e)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        // The exception message is both logged with its stack trace and returned as the error
        // text.
        logger.warn("An unexpected exception occurred when attempting to save team. With error: " + e.getMessage(), e);
        errors.addError("Unexpected exception occurred", e.getMessage(), ErrorCollection.Reason.SERVER_ERROR);
        return new ServiceOutcomeImpl<>(errors);
    }

    /**
     * Used by createTeam to turn the incoming team into a store model.
     */
    private final Function<Team, TeamModel> teamToModel = new Function<Team, TeamModel>()
    {
        @Override
        public TeamModel apply(Team team)
        {
            return new TeamModel(team);
        }
    };

    /**
     * Converts with the localized resources so stored memberships become API memberships.
     */
    private final Function<TeamMembershipModel, TeamMembership> modelToMembership = new Function<TeamMembershipModel, TeamMembership>()
    {
        @Override
        public TeamMembership apply(TeamMembershipModel teamMembershipModel)
        {
            return new TeamMembershipBuilder(teamMembershipModel, i18nResources).build();
        }
    };

    /**
     * The conversion used across the class from stored members to API members.
     */
    private final Function<TeamMemberModel, TeamMember> modelToMember = new Function<TeamMemberModel, TeamMember>()
    {
        @Override
        public TeamMember apply(TeamMemberModel model)
        {
            return new TeamMemberBuilder(model, userRepository).build();
        }
    };

    /**
     * Yields the member key, which for group members is the group name.
     */
    private final Function<TeamMemberModel, String> memberToKey = new Function<TeamMemberModel, String>()
    {
        @Override
        public String apply(TeamMemberModel model)
        {
            return model.getMemberKey();
        }
    };

    /**
     * Used to collect the ids of teams a user reaches through groups.
     */
    private final Function<TeamModel, Integer> teamToTeamId = new Function<TeamModel, Integer>()
    {
        @Override
        public Integer apply(TeamModel model)
        {
            return model.getId();
        }
    };

    /**
     * Drops null and inactive users when expanding groups into their users.
     */
    private final Predicate<TempoUser> filterInactiveGroupUsers = new Predicate<TempoUser>()
    {
        @Override
        public boolean apply(@Nullable TempoUser user)
        {
            return user != null && user.isActive();
        }
    };
}
