/*
 * Adds two entries to the inherited team context: whether the agile plugin is enabled, as
 * PluginAccessorUtils reports, and that plugin's version string.
 */
package com.pridedor.team.ui;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.PluginAccessor;
import com.pridedor.core.view.api.PluginAccessorUtils;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.team.api.TeamService;

import java.util.Map;

public class LinksContextProvider extends TeamContextProvider {

	private final PluginAccessorUtils pluginAccessorUtils;
	private PluginAccessor pluginAccessor;

	protected LinksContextProvider(JiraAuthenticationContext authenticationContext, TeamService teamService, PluginAccessorUtils pluginAccessorUtils,
			PluginAccessor pluginAccessor, I18nResources i18nResources) {
		super(authenticationContext, teamService, i18nResources);
		this.pluginAccessorUtils = pluginAccessorUtils;
		this.pluginAccessor = pluginAccessor;
	}

	/**
	 * When the flag is true, returns the version from the plugin information of the plugin
	 * registered under that key; otherwise returns null, so a disabled plugin leaves
	 * "jiraAgileVersion" null.
	 */
	public String getAgileVersion(boolean isJiraAgileEnabled) {
		if (isJiraAgileEnabled) {
			return pluginAccessor.getPlugin("com.pyxis.greenhopper.jira").getPluginInformation().getVersion();
		} else
			return null;
	}

	@Override
	public Map<String, Object> getContextMap() {
		Map<String, Object> contextMap = super.getContextMap();
		// The enabled check runs once and feeds both entries, so the flag and the version stay
		// consistent within one map.
		boolean isJiraAgileEnabled = pluginAccessorUtils.isJiraAgileEnabled();
		contextMap.put("isAgileInstalled", isJiraAgileEnabled);
		contextMap.put("jiraAgileVersion", getAgileVersion(isJiraAgileEnabled));
		return contextMap;
	}
}
