/*
 * Serves program reads and writes on top of ProgramAOService and decides on each call what the
 * signed-in user may see or change. Listing and single-program reads pass through visibility
 * rules: administrators, and for listing also users who may manage any team, see everything.
 * Others see only programs they manage or whose teams TeamVisibilityService lets them see. Writes
 * first run validateProgram, then require global team administration, or for updates being the
 * stored program's manager. Failures carry translated messages under the field keys program, name,
 * manager or user.
 */
package com.pridedor.team.service;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.pgp.EffectiveUserPermissions;
import com.pridedor.pgp.TeamPermissionResolver;
import com.pridedor.pgp.TempoPermission;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.team.ao.ProgramAOService;
import com.pridedor.team.api.Program;
import com.pridedor.team.api.ProgramService;
import com.pridedor.team.api.Team;
import com.pridedor.team.service.visibility.TeamVisibilityService;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProgramServiceImpl implements ProgramService {
    /**
     * Error field keys: PROGRAM for permission errors, PROGRAM_NAME and MANAGER for validation
     * errors on those inputs.
     */
    private static final String PROGRAM = "program";
    private static final String PROGRAM_NAME = "name";
    private static final String MANAGER = "manager";

    private final UserAuthenticationContext authContext;
    private final ProgramAOService programAOService;
    private final TeamVisibilityService teamVisibilityService;
    private final TempoPermissionManager tempoPermissionManager;
    private final I18nResources i18nResources;
    private final TeamPermissionResolver teamPermissionResolver;


    @Autowired
    public ProgramServiceImpl(UserAuthenticationContext authContext, ProgramAOService programAOService, TeamVisibilityService teamVisibilityService,
            TempoPermissionManager tempoPermissionManager, I18nResources i18nResources, TeamPermissionResolver teamPermissionResolver) {
        this.teamVisibilityService = teamVisibilityService;
        this.tempoPermissionManager = tempoPermissionManager;
        // Only these two collaborators are null-checked, so a null here fails construction with a
        // NullPointerException.
        this.authContext = Preconditions.checkNotNull(authContext);
        this.programAOService = Preconditions.checkNotNull(programAOService);
        this.i18nResources = i18nResources;
        this.teamPermissionResolver = teamPermissionResolver;
    }
    
    /**
     * Public and static so the same NOT_FOUND error, keyed "program", can be built without an
     * instance; each call returns a new collection.
     */
    public static ErrorCollection getProgramNotFoundError(I18nResources i18nResources) {
        ErrorCollection errors = new SimpleErrorCollection();
        errors.addError("program", i18nResources.getText("tempo-teams.program.service.not.found"), ErrorCollection.Reason.NOT_FOUND);
        return errors;
    }

    @Override
    public ServiceOutcome<Collection<Program>> getPrograms() {
        final Collection<Program> allPrograms = programAOService.getPrograms();
        final TempoUser user = authContext.getAuthenticatedUser();
        EffectiveUserPermissions permissions = teamPermissionResolver.getTeamIdsWithPermission(user);
        // Global team administrators, and users allowed to manage at least one team, get every
        // stored program unfiltered.
        if (hasUserTempoTeamAdministratorPermission() || permissions.hasPermissionInAnyTeam(TempoPermission.TEAM_MANAGE)) {
            return ServiceOutcomeImpl.<Collection<Program>>ok(allPrograms);
        } else {
            // Starts from the programs whose manager has the same key as the user. It is a
            // HashSet, so the loop below adds without duplicates; this relies on Program equality,
            // and the result has no fixed order.
            final Collection<Program> programsWhereUserIsManager = Sets.newHashSet(
                    Collections2.filter(allPrograms, new Predicate<Program>() {
                        @Override
                        public boolean apply(@Nullable Program input) {
                            return input != null && input.getTempoManager() != null
                                    && input.getTempoManager().getKey().equals(user.getKey());
                        }

                    }));
            final Collection<Team> teamsUserCanSee = teamVisibilityService.getTeamsUserCanSee(user);
            // Adds each other program that has at least one team the user can see. For example, a
            // program with teams T1 and T2 where only T2 is visible is kept, while one with no
            // visible team, or no teams at all, is left out.
            for (Program program : allPrograms) {
                if (!programsWhereUserIsManager.contains(program)) {
                    List<Team> teams = programAOService.getProgramTeams(program);
                    // retainAll changes the list returned by getProgramTeams in place, so that
                    // list must be mutable.
                    teams.retainAll(teamsUserCanSee);
                    if (!teams.isEmpty()) {
                        programsWhereUserIsManager.add(program);
                    }
                }
            }
            return ServiceOutcomeImpl.ok(programsWhereUserIsManager);
        }
    }

    @Override
    public ServiceOutcome<Program> getProgram(final int id) {
        Program getResult = programAOService.getProgram(id);
        return validatedProgramOutcome(getResult);
    }

    @Override
    public ServiceOutcome<Program> getProgramByName(final String programName) {
        Program program = programAOService.getProgramByName(programName);
        return validatedProgramOutcome(program);
    }

    @Override
    public ServiceOutcome<Collection<Program>> getProgramsWhereUserIsManager(TempoUser user) {
        // A null user gets a NOT_FOUND error under "user" instead of a lookup; a non-null user
        // faces no permission check.
        if (user == null) {
            ErrorCollection error = new SimpleErrorCollection();
            error.addError("user"
                    , i18nResources.getText("tempo-teams.program.service.user.null")
                    , ErrorCollection.Reason.NOT_FOUND);
            return ServiceOutcomeImpl.from(error, null);
        }

        Collection<Program> programs = programAOService.getProgramsWhereUserIsManager(user);
        return ServiceOutcomeImpl.ok(programs);
    }

    /**
     * Shared by getProgram and getProgramByName. A missing program yields NOT_FOUND; an existing
     * one the user may not browse yields the no-permission error. In both cases the outcome value
     * is null.
     */
    private ServiceOutcome<Program> validatedProgramOutcome(Program program) {
        if (program != null) {
            if (hasUserBrowsePermOnAnyProgramTeam(program)) {
                return ServiceOutcomeImpl.ok(program);
            }
            return ServiceOutcomeImpl.from(getNoPermissionError(), null);
        }
        return ServiceOutcomeImpl.from(getProgramNotFoundError(i18nResources), null);
    }

    @Override
    public ServiceOutcome<Program> createProgram(Program program) {
        // Validation runs before the permission check, so a non-administrator sending an invalid
        // program sees the validation errors first; both failures return the submitted program as
        // the value.
        ErrorCollection errors = validateProgram(program);
        if (errors.hasAnyErrors()) {
            return ServiceOutcomeImpl.from(errors, program);
        }
        if (!hasUserTempoTeamAdministratorPermission()) {
            return ServiceOutcomeImpl.from(getNoManagePermissionError(), program);
        }
        return ServiceOutcomeImpl.ok(programAOService.createProgram(program));
    }

    @Override
    public ServiceOutcome<Program> updateProgram(Program program) {
        ErrorCollection errors = validateProgram(program);
        if (errors.hasAnyErrors()) {
            return new ServiceOutcomeImpl<>(errors);
        }
        // The manager test uses the stored program loaded by id, not the manager in the request,
        // so the request's manager field grants nothing. If no program is stored under that id,
        // only the administrator test can pass.
        if (!isAuthenticatedUserManagerOf(programAOService.getProgram(program.getId())) && !hasUserTempoTeamAdministratorPermission()) {
            return ServiceOutcomeImpl.from(getNoManagePermissionError(), null);
        }
        // The program's teams stay; the resource adds the teams a request names.
        final Program updatedProgram = programAOService.updateProgram(program);
        return ServiceOutcomeImpl.ok(updatedProgram);
    }

    @Override
    public ServiceResult deleteProgram(int id) {
        // Only global team administrators may delete; a false result from the store is reported as
        // program not found.
        if (hasUserTempoTeamAdministratorPermission()) {
            if (programAOService.deleteProgram(id)) {
                return ServiceOutcomeImpl.ok(true);
            } else {
                return ServiceOutcomeImpl.from(getProgramNotFoundError(i18nResources), null);
            }
        } else {
            return ServiceOutcomeImpl.from(getNoManagePermissionError(), id);
        }
    }

    /**
     * Looks the program up by id and delegates to the Program overload, which turns an unknown id
     * into NOT_FOUND.
     */
    @Deprecated
    @Override
    public ServiceOutcome<Collection<Team>> getProgramTeams(int programId) {
        Program program = programAOService.getProgram(programId);
        return getProgramTeams(program);
    }

    @Override
    public ServiceOutcome<Collection<Team>> getProgramTeamsByName(String programName) {
        Program program = programAOService.getProgramByName(programName);
        return getProgramTeams(program);
    }

    @Override
    public ServiceOutcome<Collection<Team>> getProgramTeams(Program program) {
        // Unlike hasUserBrowsePermOnAnyProgramTeam, this has no administrator shortcut: the
        // returned collection is always cut down, in place, to the teams TeamVisibilityService
        // lets the user see.
        if (program != null) {
            Collection<Team> programTeams = programAOService.getProgramTeams(program);
            programTeams.retainAll(teamVisibilityService.getTeamsUserCanSee(authContext.getAuthenticatedUser()));
            return ServiceOutcomeImpl.ok(programTeams);
        }
        return ServiceOutcomeImpl.from(getProgramNotFoundError(i18nResources), null);
    }

    /**
     * Collects all validation errors rather than stopping at the first, except that a null program
     * returns the NOT_FOUND collection at once.
     */
    private ErrorCollection validateProgram(Program program) {
        ErrorCollection errorCollection = new SimpleErrorCollection();

        if (program == null) {
            return getProgramNotFoundError(i18nResources);
        }
        if (StringUtils.isBlank(program.getName())) {
            errorCollection.addError(PROGRAM_NAME, i18nResources.getText("tempo-teams.program.service.error.name.empty"), ErrorCollection.Reason.VALIDATION_FAILED);
        }
        // The name clash check compares ids: saving program 5 under its own name passes, but
        // renaming it to a name held by program 7 adds name.exists.
        final Program oldProgram = programAOService.getProgramByName(program.getName());
        if (oldProgram != null && oldProgram.getId() != program.getId()) {
            errorCollection.addError(PROGRAM_NAME, i18nResources.getText("tempo-teams.program.service.error.name.exists"), ErrorCollection.Reason.VALIDATION_FAILED);
        }
        // A manager is optional; only a manager that is set but inactive is rejected.
        if (program.getTempoManager() != null && !program.getTempoManager().isActive()) {
            errorCollection.addError(MANAGER, i18nResources.getText("tempo-teams.program.service.error.manager.invalid"), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        return errorCollection;
    }

    /**
     * A program with no teams counts as browsable, and so does any program when the user is a
     * global team administrator; otherwise at least one of its teams must be visible to the user.
     */
    private boolean hasUserBrowsePermOnAnyProgramTeam(Program program) {
        if (program == null) {
            return false;
        }
        final Collection<Team> programTeams = programAOService.getProgramTeams(program);
        if (!programTeams.isEmpty() && !hasUserTempoTeamAdministratorPermission()) {
            for (Team team : programTeams) {
                if (teamVisibilityService.canUserSeeTeam(authContext.getAuthenticatedUser(), team)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private boolean isAuthenticatedUserManagerOf(Program storedProgram) {
        // Compares whole user objects with equals, whereas getPrograms compares user keys; the
        // authenticated user must be non-null here.
        return storedProgram != null && authContext.getAuthenticatedUser().equals(storedProgram.getTempoManager());
    }

    private boolean hasUserTempoTeamAdministratorPermission() {
        return tempoPermissionManager.hasUserGlobalPermission(TeamAccessManager.TEMPO_PERMISSION_GLOBAL_TEMPO_TEAM_ADMINISTRATOR, authContext.getAuthenticatedUser());
    }

    /**
     * Both permission errors use reason VALIDATION_FAILED rather than FORBIDDEN and differ only in
     * message key: this one for reads, the next for writes.
     */
    private ErrorCollection getNoPermissionError() {
        ErrorCollection errors = new SimpleErrorCollection();
        errors.addError(PROGRAM, i18nResources.getText("tempo-teams.admin.program.manage.service.error.no.permission"), ErrorCollection.Reason.VALIDATION_FAILED);
        return errors;
    }

    private ErrorCollection getNoManagePermissionError() {
        ErrorCollection errors = new SimpleErrorCollection();
        errors.addError(PROGRAM, i18nResources.getText("tempo-teams.admin.program.manage.service.error.no.manage.permission"), ErrorCollection.Reason.VALIDATION_FAILED);
        return errors;
    }

}
