/*
 * Builds the entries of a teams menu: up to four teams the authenticated user recently viewed,
 * each linking to that team's page, followed by a fixed link to the page listing all teams. Both
 * getLinks overloads ignore their arguments and share one private builder. That builder reads the
 * current request for the context path and the running Jira version to decide whether team names
 * are HTML-encoded.
 */
package com.pridedor.team.ui.menubar;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.plugin.webfragment.SimpleLinkFactory;
import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.opensymphony.util.TextUtils;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.history.TeamsHistoryService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class TeamLinkFactory implements SimpleLinkFactory {
	
	private final TeamsHistoryService teamsHistoryService;
	private final UserAuthenticationContext authenticationContext;
	private final I18nResources i18nResources;
	
	public TeamLinkFactory(TeamsHistoryService teamsHistoryService, UserAuthenticationContext authenticationContext, I18nResources i18nResources) {
		this.teamsHistoryService = teamsHistoryService;
		this.authenticationContext = authenticationContext;
		this.i18nResources = i18nResources;
	}

	/**
	 * Nothing needs setting up, and the descriptor is not kept.
	 */
	public void init(SimpleLinkFactoryModuleDescriptor simpleLinkFactoryModuleDescriptor) {
	}
	
	/**
	 * The passed user and context map are unused; the recent-team lookup goes through the injected
	 * authentication context instead.
	 */
	public List<SimpleLink> getLinks(User user, Map<String, Object> stringObjectMap) {
		return getLinks();
	}

	@Nonnull
	@Override
	public List<SimpleLink> getLinks(ApplicationUser applicationUser, Map<String, Object> map) {
		return getLinks();
	}
	
	private List<SimpleLink> getLinks() {
		BuildUtilsInfo jirabuildUtilsInfo = new BuildUtilsInfoImpl();
		int[] jiraVersionNumbers = jirabuildUtilsInfo.getVersionNumbers();
		// Only the major and minor parts decide this: 7.1 gives [7,1] and counts as below 7.2,
		// while 7.2 or 8.0 do not.
		Boolean isJiraVersionBelow720 = jiraVersionNumbers[0] < 7 || (jiraVersionNumbers[0] == 7 && jiraVersionNumbers[1] < 2);
		JiraHelper helper = new JiraHelper(ExecutingHttpRequest.get());
		List<SimpleLink> links = new ArrayList<>();
		// At most four recent teams are requested for the authenticated user.
		List<Team> result = teamsHistoryService.getRecentTeams(this.authenticationContext.getAuthenticatedUser(), 4);
		
		for(Team team : result) {
			// Below 7.2 the name is HTML-encoded before it is used as label and title; otherwise
			// it is passed through unchanged.
			String teamName = isJiraVersionBelow720 ? TextUtils.htmlEncode(team.getName()) : team.getName();
			// The link id is team_ plus the team id, and the URL opens that team's page under the
			// request's context path.
			links.add(new SimpleLinkImpl("team_" + team.getId(), teamName, teamName,
					null, null, helper.getRequest().getContextPath() + "/secure/TempoTeam!default.jspa?teamId=" + team.getId(), null));
		}
		
		// The link to all teams is appended even when there are no recent teams, so the menu
		// always has at least this entry.
		links.add(new SimpleLinkImpl("tempo_teams_dropdown_item", i18nResources.getText("tempo-teams.menu.label.more"), i18nResources.getText("tempo-teams.all.teams"),
				null, null, helper.getRequest().getContextPath() + "/secure/TempoTeams!default.jspa", null));
		
		return links;
	}
}
