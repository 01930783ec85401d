/*
 * Reads and updates which groups and users hold each team-scoped module permission. Reads check
 * that the team exists and that the caller may browse it, then build one TeamPermission per
 * registered module permission, in sorted order, from the group names and user keys stored by the
 * AO service. Stored entries that no longer resolve are dropped, and the team lead is added to
 * every permission's users. Updates require the team to exist and the caller to have manage
 * rights, then validate every member, and write through the AO service only when no error was
 * collected. Group and user inputs of several types are first converted to names or keys so that
 * they share the checks and the write path.
 */
package com.pridedor.team.service.permission;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.opensymphony.util.TextUtils;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.security.ModulePermission;
import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.ao.v2.permission.TeamPermissionAOService;
import com.pridedor.team.api.permission.TeamModulePermissionProvider;
import com.pridedor.team.api.permission.TeamPermission;
import com.pridedor.team.api.permission.TeamPermissionService;
import com.pridedor.team.service.TeamAccessManager;
import com.pridedor.team.service.TeamBuilder;
import com.pridedor.team.service.util.TempoTeamsGroupManager;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamPermissionServiceImpl implements TeamPermissionService {

	private final TeamPermissionAOService aoService;
	private final UserAuthenticationContext authenticationContext;
	private final TeamAOService teamAOService;
	private final TeamModulePermissionProvider teamModulePermissionProvider;
	private final TeamAccessManager teamAccessManager;
	private final TempoTeamsGroupManager tempoTeamsGroupManager;
	private final UserRepository userRepository;
	private final I18nResources i18nResources;

	@Autowired
	public TeamPermissionServiceImpl(TeamPermissionAOService aoService, UserAuthenticationContext authenticationContext,
			TeamAOService teamAOService, TeamModulePermissionProvider teamModulePermissionProvider,
			TeamAccessManager teamAccessManager, TempoTeamsGroupManager tempoTeamsGroupManager,
			UserRepository userRepository, I18nResources i18nResources) {
		this.aoService = aoService;
		this.authenticationContext = authenticationContext;
		this.teamAOService = teamAOService;
		this.teamModulePermissionProvider = teamModulePermissionProvider;
		this.teamAccessManager = teamAccessManager;
		this.tempoTeamsGroupManager = tempoTeamsGroupManager;
		this.userRepository = userRepository;
		this.i18nResources = i18nResources;
	}

	@Override
	public ServiceOutcome<Collection<TeamPermission>> getTeamPermissions(int teamId) {
		// getTeam can return null; the null case reuses validateRequest only to produce its
		// NOT_FOUND error.
		TeamModel teamModel = teamAOService.getTeam(teamId);
		ErrorCollection errorCollection;
		if (teamModel == null) {
			errorCollection = validateRequest(teamModel, teamId);
		} else {
	    	// Reading only needs browse rights, whereas every update path goes through
	    	// validateRequest, which checks manage rights.
	    	errorCollection = teamAccessManager.validateBrowseTeamPermission(authenticationContext.getAuthenticatedUser(), new TeamBuilder(teamModel, userRepository).build());
	    }
		if (errorCollection.hasAnyErrors()) {
            return ServiceOutcomeImpl.from(errorCollection, null);
        }

        // Copying into a new list lets the sort run on this copy, so output order follows
        // ModulePermission's natural ordering and not the provider's.
        final List<ModulePermission> permissionCollection = Lists.newArrayList();
        permissionCollection.addAll(teamModulePermissionProvider.getTeamPermissions());

        Collections.sort(permissionCollection);

        final Collection<TeamPermission> retValues = Lists.newArrayList();
        for (ModulePermission p : permissionCollection) {
            // Transform and filter are lazy views; building the set runs each group lookup once
            // and drops names for which the group manager returns null.
            final Set<TempoGroup> groups = Sets.newHashSet(Collections2.filter(Collections2.transform(aoService
                    .getGroupsForTeamPermission(p.getKey(), teamId), GROUPNAME_TO_GROUP), Predicates.notNull()));
            // Same as for groups: user keys that resolve to null are left out of the result.
            final Set<TempoUser> users = Sets.newHashSet(Collections2.filter(Collections2.transform(aoService
                    .getUsersForTeamPermission(p.getKey(), teamId), USERKEY_TO_TEMPO_USER), Predicates.notNull()));
            // The lead is added to every permission's users whatever is stored, so a team lead
            // always appears as a holder; because users is a set, a lead who is also stored is
            // listed once, subject to TempoUser equality.
            String lead = teamModel.getLead();
            if (lead != null) {
            	TempoUser user = userRepository.getUserByKey(lead);
            	if (user != null) {
            		users.add(user);
            	}
            }
            retValues.add(new TeamPermissionBuilder(p, teamId, groups, users).build());
        }
        // With no registered module permissions this is a valid outcome holding an empty
        // collection.
        return ServiceOutcomeImpl.ok(retValues);
	}

	@Override
	public ServiceOutcome<TeamPermission> getTeamPermission(String permissionKey, int teamId) {
		final ErrorCollection errorCollection = new SimpleErrorCollection();

        // A blank key is rejected before any team lookup, so no existence or access check runs for
        // it.
        if (StringUtils.isBlank(permissionKey)) {
            errorCollection.addError("groups", i18nResources.getText("tempo-core.error.permission.blank"),
            		ErrorCollection.Reason.SERVER_ERROR);
            return ServiceOutcomeImpl.from(errorCollection, null);
        }

        // Reusing the full listing applies the same existence and browse checks and the same lead
        // and filtering rules as getTeamPermissions.
        ServiceOutcome<Collection<TeamPermission>> allPermissionsOutcome = getTeamPermissions(teamId);
        if (!allPermissionsOutcome.isValid()) {
            return ServiceOutcomeImpl.from(allPermissionsOutcome.getErrorCollection(), null);
        }

        for (TeamPermission p : allPermissionsOutcome.getReturnedValue()) {
            // Matching ignores case, so "Foo" finds a permission keyed "foo"; the first match in
            // sorted order wins.
            if (p.getKey().equalsIgnoreCase(permissionKey)) {
                return ServiceOutcomeImpl.ok(p);
            }
        }

        // The listing was valid here, so its error collection held no errors and now holds only
        // this NOT_FOUND entry; the key is HTML-encoded before it goes into the message.
        allPermissionsOutcome.getErrorCollection().addError("groups",
                i18nResources.getText("tempo-core.error.permission.not.found", TextUtils.htmlEncode(permissionKey)),
                ErrorCollection.Reason.NOT_FOUND);

        return ServiceOutcomeImpl.from(allPermissionsOutcome.getErrorCollection());
	}

	@Override
	public ServiceResult updateTempoGroupsTeamPermission(String permissionKey, Collection<TempoGroup> newGroups,
			int teamId) {
		// A null collection is passed on as null so the shared method reports its own null-groups
		// error instead of failing in the transform.
		return updateGroupsTeamPermission(permissionKey, newGroups == null ? null : Lists.newArrayList(Collections2.transform(newGroups, TEMPOGROUP_TO_NAME)), teamId);
	}

	/**
     * @deprecated use {@link #updateTempoGroupsTeamPermission(String, Collection, int)} instead
     */
	@Override
    @Deprecated
    public ServiceResult updateGroupsTeamPermission(String permissionKey, Collection<Group> newGroups, int teamId) {
        // Crowd groups are reduced to names and go through the same validation and write as
        // TempoGroup input.
        return updateGroupsTeamPermission(permissionKey, newGroups == null ? null : Lists.newArrayList(Collections2.transform(newGroups, GROUP_TO_NAME)), teamId);
    }

    /**
     * Shared path for both group update methods; it works only on group names.
     */
    private ServiceResult updateGroupsTeamPermission(String permissionKey, List<String> newGroupNames, int teamId) {
        TeamModel teamModel = teamAOService.getTeam(teamId);
    	// Team existence and manage rights are checked before the input, so a caller without
    	// rights gets only that error and no group lookups run.
    	final ErrorCollection errorCollection = validateRequest(teamModel, teamId);
        if (errorCollection.hasAnyErrors()) {
            return ServiceOutcomeImpl.from(errorCollection, null);
        }
        final Collection<String> groupNames = Lists.newArrayList();
        if (newGroupNames == null) {
            errorCollection.addError("groups", i18nResources.getText("tempo-core.error.permission.groups.null"),
                    ErrorCollection.Reason.SERVER_ERROR);
        } else {
            // Every name is checked and each unknown one adds its own error, so ["a", "missing",
            // "b"] yields one error and nothing is written, not even "a" and "b".
            for (final String groupName : newGroupNames) {
                if (!tempoTeamsGroupManager.groupExists(groupName)) {
                    errorCollection.addError("groups",
                            i18nResources.getText("tempo-core.error.permission.group.not.found", TextUtils.htmlEncode(groupName)),
                            ErrorCollection.Reason.VALIDATION_FAILED);
                } else {
                    groupNames.add(groupName);
                }
            }
        }

        if (errorCollection.hasAnyErrors()) {
            return ServiceOutcomeImpl.from(errorCollection, null);
        } else {
            // Reached only when no error was collected, so a partly valid list is never stored; an
            // empty list passes validation and is written as is.
            aoService.updateMemberKeysForTeamPermission(permissionKey, TeamPermission.Type.GROUP, groupNames, teamId);
        }

        // On success the outcome carries the still empty error collection.
        return new ServiceOutcomeImpl(errorCollection);
    }

	/**
     * @deprecated use {@link #updateTempoUsersPermission(String, Collection, int)} instead
     */
	@Override
    @Deprecated
    public ServiceResult updateUsersTeamPermission(String permissionKey, Collection<User> newUsers, int teamId) {
        // Crowd users are converted to ApplicationUsers, so this path also rejects inactive users.
        return updateUsersPermission(permissionKey, ApplicationUsers.from(newUsers), teamId);
    }

	@Override
	public ServiceResult updateTempoUsersPermission(String permissionKey, Collection<TempoUser> newUsers, int teamId) {
		// Same order as the group update: team and manage rights first, then each user, then a
		// single write.
		TeamModel teamModel = teamAOService.getTeam(teamId);
    	final ErrorCollection errorCollection = validateRequest(teamModel, teamId);
        if (errorCollection.hasAnyErrors()) {
            return ServiceOutcomeImpl.from(errorCollection, null);
        }

        final Collection<String> userKeys = Lists.newArrayList();
        if (newUsers == null) {
            errorCollection.addError("users", i18nResources.getText("tempo-core.error.permission.users.null"),
                    ErrorCollection.Reason.SERVER_ERROR);
        } else {
            for (TempoUser user : newUsers) {
                // Only null entries are rejected here; unlike updateUsersPermission, no
                // active-status check is made on TempoUser input.
                if (user == null) {
                    errorCollection.addError("users", i18nResources.getText("tempo-core.error.permission.user.not.found"),
                            ErrorCollection.Reason.VALIDATION_FAILED);
                } else {
                    userKeys.add(user.getKey());
                }
            }
        }

        if (errorCollection.hasAnyErrors()) {
            return ServiceOutcomeImpl.from(errorCollection);
        } else {
            // Stored as user keys, which getTeamPermissions later resolves through the user
            // repository.
            aoService.updateMemberKeysForTeamPermission(permissionKey, TeamPermission.Type.USER, userKeys, teamId);
        }

        return new ServiceOutcomeImpl(errorCollection);
	}

	@Override
	public ServiceResult updateUsersPermission(String permissionKey, Collection<ApplicationUser> newUsers, int teamId) {
        TeamModel teamModel = teamAOService.getTeam(teamId);
    	final ErrorCollection errorCollection = validateRequest(teamModel, teamId);
        if (errorCollection.hasAnyErrors()) {
            return ServiceOutcomeImpl.from(errorCollection, null);
        }

        final Collection<String> userKeys = Lists.newArrayList();
        if (newUsers == null) {
            errorCollection.addError("users", i18nResources.getText("tempo-core.error.permission.users.null"),
                    ErrorCollection.Reason.SERVER_ERROR);
        } else {
            for (ApplicationUser user : newUsers) {
                // Inactive users are rejected the same way as null ones, with the same message, so
                // the error does not say which user failed.
                if (user == null || !user.isActive()) {
                    errorCollection.addError("users", i18nResources.getText("tempo-core.error.permission.user.not.found"),
                            ErrorCollection.Reason.VALIDATION_FAILED);
                } else {
                    userKeys.add(user.getKey());
                }
            }
        }

        if (errorCollection.hasAnyErrors()) {
            return ServiceOutcomeImpl.from(errorCollection);
        } else {
            aoService.updateMemberKeysForTeamPermission(permissionKey, TeamPermission.Type.USER, userKeys, teamId);
        }

        return new ServiceOutcomeImpl(errorCollection);
    }

	/**
	 * Returns a NOT_FOUND error naming the id for a missing team, otherwise whatever the
	 * manage-permission check reports; callers treat any error as failure.
	 */
	private ErrorCollection validateRequest(TeamModel teamModel, int teamId) {
        if (teamModel == null) {
	    	final ErrorCollection errorCollection = new SimpleErrorCollection();
        	errorCollection.addError("team", i18nResources.getText("tempo-teams.manage.service.team.not.found", teamId),
        			ErrorCollection.Reason.NOT_FOUND);
        	return errorCollection;
        }
	    return teamAccessManager.validateManageTeamPermissionForUser(authenticationContext.getAuthenticatedUser(), new TeamBuilder(teamModel, userRepository).build());
	}

	/**
	 * These functions are instance fields, not static, because they use the injected repositories;
	 * they may return null, which getTeamPermissions filters out.
	 */
	private final Function<String, TempoUser> USERKEY_TO_TEMPO_USER = new Function<String, TempoUser>() {
		@Override
		public TempoUser apply(String key) {
			return userRepository.getUserByKey(key);
		}
	};

	private final Function<String, TempoGroup> GROUPNAME_TO_GROUP = new Function<String, TempoGroup>() {
		@Override
		public TempoGroup apply(String name) {
			return tempoTeamsGroupManager.getTempoGroup(name);
		}
	};

	/**
	 * Used only by the deprecated Crowd group update.
	 */
	private final Function<Group, String> GROUP_TO_NAME = new Function<Group, String>() {

        @Override
        public String apply(Group group) {
            return group.getName();
        }
    };

    private final Function<TempoGroup, String> TEMPOGROUP_TO_NAME = new Function<TempoGroup, String>() {

        @Override
        public String apply(TempoGroup group) {
            return group.getName();
        }
    };
}
