/*
 * Extends the inherited team context with the avatar URLs of the selected team's lead, stored
 * under "leadAvatar" and fetched through UserAvatarService.
 */
package com.pridedor.team.ui;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.user.UserAvatarService;
import com.pridedor.team.api.TeamService;

import java.util.Map;

public class ConfigureTeamContextProvider extends TeamContextProvider {
	private final UserAvatarService avatarService;

	protected ConfigureTeamContextProvider(JiraAuthenticationContext authenticationContext, TeamService teamService,
			UserAvatarService avatarService, I18nResources i18nResources) {
		super(authenticationContext, teamService, i18nResources);
		this.avatarService = avatarService;
	}

	@Override
	public Map<String, Object> getContextMap() {
		Map<String, Object> contextMap = super.getContextMap();
		// Without a selected team or a Tempo lead, "leadAvatar" is absent, not null.
		if (getSelectedTeam() != null && getSelectedTeam().getTempoLead() != null) {
			// getSelectedTeam is called three times here, so it must return the same team each
			// time for the null checks to guard this lookup.
			contextMap.put("leadAvatar", avatarService.getAvatarURLs(getSelectedTeam().getTempoLead()));
		}
		return contextMap;
	}
}
