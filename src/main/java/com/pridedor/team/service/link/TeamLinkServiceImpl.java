/*
 * Service for team links, built on TeamAOService storage and returning ServiceOutcome results
 * whose ErrorCollection holds localized messages with VALIDATION_FAILED, NOT_FOUND or FORBIDDEN
 * reasons. Adding and removing a link first require that the team exists and that the current user
 * may manage it. Listing a team's links requires view access to the team, and project links in
 * listings are reduced to projects the user can browse. Scope lookups either return links for one
 * scope or the teams linked to a set of scope ids, narrowed to teams the user can see.
 */
package com.pridedor.team.service.link;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pridedor.platform.api.agile.TempoJiraAgileService;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.security.PermissionRepository;
import com.pridedor.platform.api.security.PermissionRepository.ProjectIdentifier;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.link.TeamLink;
import com.pridedor.team.api.link.TeamLink.Type;
import com.pridedor.team.api.link.TeamLinkService;
import com.pridedor.team.service.TeamAccessManager;
import com.pridedor.team.service.visibility.TeamVisibilityService;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamLinkServiceImpl implements TeamLinkService {

	private final TeamAOService aoService;

	private final UserAuthenticationContext authContext;

	private final TempoJiraAgileService tempoJiraAgileService;

	private final TeamAccessManager teamAccessManager;
	
	private final UserRepository userRepository;

	private final I18nResources i18nResources;

	private final PermissionRepository permissionRepository;
	
    private final TeamVisibilityService teamVisibilityService;

	@Autowired
	public TeamLinkServiceImpl(TeamAOService aoService, UserAuthenticationContext authContext,
			TempoJiraAgileService tempoJiraAgileService, TeamAccessManager teamAccessManager, UserRepository userRepository,
			I18nResources i18nResources, PermissionRepository permissionRepository, TeamVisibilityService teamVisibilityService) {
		this.aoService = aoService;
		this.authContext = authContext;
		this.tempoJiraAgileService = tempoJiraAgileService;
		this.teamAccessManager = teamAccessManager;
		this.userRepository = userRepository;
		this.i18nResources = i18nResources;
		this.permissionRepository = permissionRepository;
		this.teamVisibilityService = teamVisibilityService;
	}

	@Override
	public ServiceOutcome<TeamLink> addLink(int teamId, TeamLink link) {
		// The link's own fields are checked before any storage or permission lookup.
		ErrorCollection errors = validateLink(link);
		if (errors.hasAnyErrors()) {
			return ServiceOutcomeImpl.from(errors);
		}

		// Team existence and manage permission are evaluated here and again to build the returned
		// outcome.
		if (validateTeamAndPermission(teamId).hasAnyErrors()) {
			return ServiceOutcomeImpl.from(validateTeamAndPermission(teamId), null);
		}

		// Scans every existing link of the team; a duplicate means the same scope type and the
		// same scope id, e.g. an existing board 42 blocks a new board 42 but not project 42.
		for (TeamLink teamLinkModel : aoService.getLinks(teamId, tempoJiraAgileService.isEnabled())) {
			if (teamLinkModel.getScopeType().equals(link.getScopeType()) && teamLinkModel.getScope() == link.getScope()) {
				// Board duplicates get a board-specific message; every other type gets the project
				// message.
				if (Type.board.equals(teamLinkModel.getScopeType())) {
					errors.addError("link",
							i18nResources.getText("tempo-teams.view.configuration.link.duplicate.board"),
							ErrorCollection.Reason.VALIDATION_FAILED);
				} else {
					errors.addError("link",
							i18nResources.getText("tempo-teams.view.configuration.link.duplicate.project"),
							ErrorCollection.Reason.VALIDATION_FAILED);
				}
				// Stops at the first duplicate found, so at most one duplicate error is reported
				// and nothing is stored.
				return new ServiceOutcomeImpl<TeamLink>(errors);
			}
		}

		// The errors collection is empty here, so the outcome carries only the stored link.
		TeamLink postResult = aoService.addLink(teamId, link);
		return new ServiceOutcomeImpl<TeamLink>(errors, postResult);
	}

	/**
	 * Requires that the team exists and that the caller may manage it, then that the link id
	 * exists in that team; the outcome carries the link returned by the removal.
	 */
	@Override
	public ServiceResult removeLink(int teamId, int linkId) {
		if (validateTeamAndPermission(teamId).hasAnyErrors()) {
			return ServiceOutcomeImpl.from(validateTeamAndPermission(teamId), null);
		}

		TeamLink getResult = aoService.getLink(linkId);
		if (getResult == null) {
			return ServiceOutcomeImpl.from(getLinkNotFoundError(linkId));
		}

		TeamLink removeResult = aoService.removeLink(teamId, linkId);
		return removeResult != null ? ServiceOutcomeImpl.ok(removeResult) : ServiceOutcomeImpl.from(getLinkNotFoundError(linkId));
	}

	@Override
	public ServiceOutcome<Collection<TeamLink>> getLinks(int teamId) {
		TeamModel team = aoService.getTeam(teamId);
		if (team == null) {
		    return ServiceOutcomeImpl.from(getTeamNotFoundError(teamId), null);
		}
		
		// Reading links needs only view access to the team, unlike add and remove, which need
		// manage access.
		ErrorCollection errors = teamAccessManager.validateIsAllowedToViewTeam(authContext.getAuthenticatedUser(), MODEL_TO_TEAM.apply(team));
		if(errors.hasAnyErrors()) {
		    return ServiceOutcomeImpl.from(errors);
		}
		
		List<TeamLink> links = aoService.getLinks(team, tempoJiraAgileService.isEnabled());
		// Board links are returned as is, while project links survive only if the user can browse
		// the project.
		return ServiceOutcomeImpl.ok(filter(links));
	}

	@Override
	public ServiceOutcome<Collection<TeamLink>> getScopeLinks(long scopeId, Type scopeType) {
	    if (scopeType == null) {
	        return ServiceOutcomeImpl.from(getInvalidScopeTypeError(), null);
	    }
	    
	    // Only project-scoped results are filtered by browse permission; board-scoped results come
	    // back exactly as stored.
	    final List<TeamLink> links = aoService.getLinksByScope(scopeId, scopeType);
		if(Type.project.equals(scopeType)) {
			return ServiceOutcomeImpl.ok(filter(links));
		}
		return ServiceOutcomeImpl.<Collection<TeamLink>>ok(links);
	}
	
    @Override
    public ServiceOutcome<Collection<Team>> getTeamsForScope(long scopeId, Type scopeType) {
        // Wraps the single id in a list so it goes through the same checks as a multi-id query.
        return getTeamsByScopeIds(Lists.newArrayList(scopeId), scopeType);        
    }
    
	@Override
    public ServiceOutcome<Collection<Team>> getTeamsByScopeIds(Collection<Long> scopeIds, Type scopeType) {
	    if (scopeType == null) {
	        return ServiceOutcomeImpl.from(getInvalidScopeTypeError(), null);
	    }
	    
        // A null or empty id collection is rejected under the "scopeIds" key rather than returning
        // an empty result.
        if (scopeIds == null || scopeIds.isEmpty()) {
            ErrorCollection errorCollection = new SimpleErrorCollection();
            errorCollection.addError("scopeIds", i18nResources.getText("tempo-teams.link.ids.null"), ErrorCollection.Reason.VALIDATION_FAILED);
            return ServiceOutcomeImpl.from(errorCollection, null);
        } 

        Collection<Team> teamsUserCanSee = teamVisibilityService.getTeamsUserCanSee(authContext.getAuthenticatedUser());
        // Stored teams linked to any of the ids, converted to API teams through MODEL_TO_TEAM.
        Collection<Team> teamsForScope = Collections2.transform(aoService.getTeamsByLinkScope(scopeIds, scopeType), MODEL_TO_TEAM);
        
        // Keeps only teams equal to one in the visible set, e.g. teams {A, B} with visible {B, C}
        // leave {B}.
        teamsForScope.retainAll(teamsUserCanSee);
        
        return ServiceOutcomeImpl.ok(teamsForScope);
    }

	private ErrorCollection getInvalidScopeTypeError() {
	    ErrorCollection errors = new SimpleErrorCollection();
	    errors.addError("type", i18nResources.getText("tempo-teams.link.invalid.type"), ErrorCollection.Reason.VALIDATION_FAILED);
		return errors;
	}

	@Override
	public ServiceOutcome<TeamLink> getLink(int linkId) {
		TeamLink getResult = aoService.getLink(linkId);
		if (getResult == null) {
			return ServiceOutcomeImpl.from(getLinkNotFoundError(linkId));
		}
		// Board links are returned without a permission check; project links need BROWSE_PROJECTS
		// on the linked project.
		if (Type.project.equals(getResult.getScopeType()) && !hasProjectPermission(getResult.getScope())) {
			return ServiceOutcomeImpl.from(getNoPermissionError());
		}
		return ServiceOutcomeImpl.ok(getResult);

	}

	/**
	 * Checks the current user for the single BROWSE_PROJECTS permission on one project id.
	 */
	private boolean hasProjectPermission(long projectId) {
		TempoUser loggedInUser = authContext.getAuthenticatedUser();
		return permissionRepository.hasProjectPermissions(loggedInUser, projectId, Sets.newHashSet(ProjectPermissions.BROWSE_PROJECTS.permissionKey()));
	}

	private ErrorCollection validateLink(TeamLink link) {
		ErrorCollection errors = new SimpleErrorCollection();
		// Rejects a missing link, a missing type or a scope id that is not positive, e.g. scope 0
		// or -1.
		if (link == null || link.getScope() <= 0 || link.getScopeType() == null) {
			errors.addError("link", i18nResources.getText("tempo-teams.link.invalid.link"), ErrorCollection.Reason.VALIDATION_FAILED);
		}
		return errors;
	}

	/**
	 * Returns a NOT_FOUND error when the team is absent, otherwise the errors from the
	 * manage-permission check, which are empty when the user may manage the team.
	 */
	private ErrorCollection validateTeamAndPermission(int teamId) {
		TeamModel getTeamResult = aoService.getTeam(teamId);
		if (getTeamResult == null) {
			return getTeamNotFoundError(teamId);
		}
		return teamAccessManager.validateManageTeamPermissionForUser(authContext.getAuthenticatedUser(),
				getTeamResult.toTeam(userRepository));
	}

	private ErrorCollection getLinkNotFoundError(int linkId) {
		ErrorCollection errors = new SimpleErrorCollection();
		errors.addError("link", i18nResources.getText("tempo-teams.manage.service.link.not.found", linkId), ErrorCollection.Reason.NOT_FOUND);
		return errors;
	}

	private ErrorCollection getNoPermissionError() {
		ErrorCollection errors = new SimpleErrorCollection();
		errors.addError("link", i18nResources.getText("tempo-teams.manage.service.link.no.permission"), ErrorCollection.Reason.FORBIDDEN);
		return errors;
	}

	private ErrorCollection getTeamNotFoundError(int teamId) {
		ErrorCollection errors = new SimpleErrorCollection();
		errors.addError("link", i18nResources.getText("tempo-teams.manage.service.team.not.found", teamId), ErrorCollection.Reason.NOT_FOUND);
		return errors;
	}

	/**
	 * Collects the ids of projects the user can browse and keeps only links accepted by
	 * PermissionFilter; e.g. with browsable project 10, links [board 5, project 10, project 20]
	 * become [board 5, project 10].
	 */
	private Collection<TeamLink> filter(List<TeamLink> links) {
		Collection<ProjectIdentifier> browsableProjectIdentifiers = permissionRepository.getProjectPermissions(authContext.getAuthenticatedUser(), ProjectPermissions.BROWSE_PROJECTS.permissionKey());
	    Collection<Long> browsableProjects = Collections2.transform(browsableProjectIdentifiers, new Function<ProjectIdentifier, Long>() {
            @Override
            public Long apply(ProjectIdentifier input) {
                // A null identifier maps to a null id, which never matches a link's scope.
                return (input == null) ? null : input.getId();
            }
	    });
		// Guava's Collections2.filter returns a live filtered view over the list rather than a
		// copy.
		return Collections2.filter(links, new PermissionFilter(browsableProjects));
	}

	/**
	 * An instance field, not static, because conversion needs this service's userRepository.
	 */
	private final Function<TeamModel, Team> MODEL_TO_TEAM = new Function<TeamModel, Team>() {
		@Override
		public Team apply(TeamModel model) {
			return model.toTeam(userRepository);
		}
	};

	/**
	 * Accepts every board link, accepts a project link only when its scope id is among the
	 * browsable project ids, and rejects null links and any other scope type.
	 */
	private class PermissionFilter implements Predicate<TeamLink> {

		private final Collection<Long> browsableProjects;

		PermissionFilter(final Collection<Long> browsableProjects) {
			this.browsableProjects = browsableProjects;
		}
			
		@Override
		public boolean apply(@Nullable TeamLink teamLink) {
			return (teamLink != null
					&& (Type.board.equals(teamLink.getScopeType()) ||
						(Type.project.equals(teamLink.getScopeType()) && browsableProjects.contains(teamLink.getScope()))));
		}		
	}	
}
