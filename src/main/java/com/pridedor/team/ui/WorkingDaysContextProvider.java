/*
 * Extends the team context map from the parent provider with an isTempoAdmin flag, taken from the
 * logged-in user's global administrator permission, so templates rendered with this context can
 * branch on it.
 */
package com.pridedor.team.ui;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.team.api.TeamService;

import java.util.Map;

public class WorkingDaysContextProvider extends TeamContextProvider {

	private final TempoPermissionManager tempoPermissionManager;

	protected WorkingDaysContextProvider(JiraAuthenticationContext authenticationContext, TeamService teamService, TempoPermissionManager tempoPermissionManager, I18nResources i18nResources) {
		super(authenticationContext, teamService, i18nResources);
		this.tempoPermissionManager = tempoPermissionManager;
	}

	@Override
	public Map<String, Object> getContextMap() {
		// The parent's entries are kept and the flag is added on top of them.
		Map<String, Object> contextMap = super.getContextMap();
		contextMap.put("isTempoAdmin", tempoPermissionManager.hasUserGlobalPermission("GLOBAL_TEMPO_ADMINISTRATOR", getUser()));
		return contextMap;
	}
}
