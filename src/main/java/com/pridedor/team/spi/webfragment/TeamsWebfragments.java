/*
 * Turns the web items and web panels registered at plugin locations into navigation links and
 * rendered HTML for the team pages. Most public methods build a render context from the current
 * HTTP request through getJiraHelper and add team-specific entries. They then ask
 * WebInterfaceManager for the descriptors that are displayable with that context. Each method
 * either maps every descriptor to a SimpleLinkImpl or joins the HTML of the panels whose tab,
 * position or section parameter matches its argument. Labels come from each descriptor's i18n key,
 * translated for the current user, and the two configure-link methods delegate to
 * SimpleLinkManager sections instead.
 */
package com.pridedor.team.spi.webfragment;

import com.atlassian.jira.plugin.webfragment.SimpleLinkManager;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkImpl;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.util.JiraVelocityUtils;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebPanelModuleDescriptor;
import com.atlassian.plugin.web.model.WebPanel;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.opensymphony.util.TextUtils;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.spi.TeamModes;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class TeamsWebfragments implements TeamModes {

	private final WebInterfaceManager webInterfaceManager;
	private final SimpleLinkManager linkManager;
	private final JiraAuthenticationContext authenticationContext;
	private final PluginAccessor pluginAccessor;
	/**
	 * Section names double as link ids and as the section request parameter in getSectionLink.
	 */
	private static final String SECTION_OVERVIEW = "overview";
	private static final String SECTION_REPORTS = "reports";
	private static final String SECTION_CONFIGURATION = "configuration";

	public TeamsWebfragments(WebInterfaceManager webInterfaceManager, SimpleLinkManager linkManager, JiraAuthenticationContext authenticationContext, PluginAccessor pluginAccessor) {
		this.webInterfaceManager = webInterfaceManager;
		this.linkManager = linkManager;
		this.authenticationContext = authenticationContext;
		this.pluginAccessor = pluginAccessor;
	}

	/**
	 * With a null team, "team" and "key" are left out of the context rather than set to null, and
	 * the user's name is always read from the authentication context.
	 */
	@Override
	public List<SimpleLink> getTeamModes(Team team) {
		JiraHelper helper = getJiraHelper();

		Map<String, Object> context = helper.getContextParams();
		if (team != null) {
			context.put("team", team);
			context.put("key", team.getId());
		}

		context.put("helper", helper);
		context.put("username", authenticationContext.getUser().getName());

		// The same context drives the item display conditions and, below, the rendering of each
		// URL and access key, so template values such as key resolve there.
		List<WebItemModuleDescriptor> descriptors = webInterfaceManager.getDisplayableItems("tempo.team.view.modes",
				context);
		List<SimpleLink> links = Lists.newArrayList();
		for (WebItemModuleDescriptor descriptor : descriptors) {
			String url = descriptor.getLink().getRenderedUrl(context);
			String label = authenticationContext.getI18nHelper().getText(descriptor.getWebLabel().getKey());

			// The translated text is used as both label and title, and the descriptor weight is
			// carried into the link.
			SimpleLink link = new SimpleLinkImpl(descriptor.getLink().getId(), label, label, null,
					descriptor.getStyleClass(), descriptor.getParams(), url, descriptor.getLink().getAccessKey(context),
					Integer.valueOf(descriptor.getWeight()));
			links.add(link);
		}

		return links;
	}

	/**
	 * Every panel at the location becomes one link. Example: team id 5, tab "members", section
	 * "overview" gives id "team-overview-tab-members" and URL
	 * "/secure/TempoTeam!default.jspa?teamId=5&tab=members&section=overview". The team must not be
	 * null once any panel is displayable.
	 */
	public List<SimpleLink> getTeamNavigationLinks(final String location, final String section, final Team team) {
		JiraHelper helper = getJiraHelper();
		Map<String, Object> context = helper.getContextParams();

		context.put("team", team);

		// build a link for each displayable web panel
		List<SimpleLink> links = Lists.newArrayList();
		List<WebPanelModuleDescriptor> descriptors = webInterfaceManager.getDisplayableWebPanelDescriptors(location,
				context);

		for (WebPanelModuleDescriptor descriptor : descriptors) {
			String tab = descriptor.getParams().get("tab");
			String url = "/secure/TempoTeam!default.jspa?teamId=" + team.getId() + "&tab=" + tab + "&section="
					+ section;
			String label = authenticationContext.getI18nHelper().getText(descriptor.getWebLabel().getKey());

			SimpleLink link = new SimpleLinkImpl("team-" + section + "-tab-" + tab, label, label, null, null,
					descriptor.getParams(), url, null);

			links.add(link);
		}

		return links;
	}

	/**
	 * Joins, in descriptor order, the HTML of every displayable panel at location whose "tab"
	 * parameter equals tab, and returns an empty string when none match. Example: panels with tabs
	 * "members", "members" and "plans" and tab "members" yield the first two panels' HTML back to
	 * back.
	 */
	public String getTeamPanel(final String location, final String tab, final Team team) {
		JiraHelper helper = getJiraHelper();
		Map<String, Object> context = helper.getContextParams();
		// Default Velocity parameters are added here because this context is handed to getHtml for
		// rendering, not only to display conditions.
		context.putAll(JiraVelocityUtils.getDefaultVelocityParams(authenticationContext));
		context.put("req", ExecutingHttpRequest.get());
		context.put("team", team);

		List<WebPanelModuleDescriptor> descriptors = webInterfaceManager.getDisplayableWebPanelDescriptors(location,
				context);

		StringBuilder builder = new StringBuilder();

		for (WebPanelModuleDescriptor descriptor : descriptors) {
			String paneltab = descriptor.getParams().get("tab");
			if (paneltab.equals(tab)) {
				builder.append(descriptor.getModule().getHtml(context));
			}
		}

		return builder.toString();
	}

	/**
	 * This method checks if any web panels are registered for the specific tempo
	 * team section. It is used to determine if the page components which provide
	 * various UI elements for a section (i.e., tab definition) should be displayed.
	 */
	public boolean shouldDisplaySection(String section) {
		List<WebPanel> availableSectionPanels = webInterfaceManager.getWebPanels(section);
		return availableSectionPanels.size() > 0;
	}

	/**
	 * Filters like getTeamPanel but on the "position" parameter, and without the default Velocity
	 * parameters in the context.
	 */
	public String getPageDetailPanel(final String location, final String position, final Team team) {
		JiraHelper helper = getJiraHelper();
		Map<String, Object> context = helper.getContextParams();
		context.put("req", ExecutingHttpRequest.get());
		context.put("team", team);

		List<WebPanelModuleDescriptor> descriptors = webInterfaceManager.getDisplayableWebPanelDescriptors(location,
				context);

		StringBuilder builder = new StringBuilder();

		for (WebPanelModuleDescriptor descriptor : descriptors) {
			String panelPosition = descriptor.getParams().get("position");
			if (panelPosition.equals(position)) {
				builder.append(descriptor.getModule().getHtml(context));
			}
		}

		return builder.toString();
	}

	/**
	 * Sections appear in a fixed order: overview, reports, configuration, each only when its
	 * location has at least one web panel. Configuration also needs the manage permission or the
	 * lead role. Example: manage false, lead true and panels at all three locations give three
	 * links, while both flags false give at most two.
	 */
	public List<SimpleLink> getTeamSectionLinks(int teamId, boolean hasManageTeamPermission, boolean isTeamLead) {
		List<SimpleLink> sectionLinks = Lists.newArrayList();
		if (shouldDisplaySection("tempo.teams.view.overview")) {
			sectionLinks.add(getSectionLink(SECTION_OVERVIEW, "tempo-teams.section.overview", teamId));
		}

		if (shouldDisplaySection("tempo.teams.view.reports")) {
			sectionLinks.add(getSectionLink(SECTION_REPORTS, "tempo-teams.section.reports", teamId));
		}
		
		if (hasManageTeamPermission 
				|| isTeamLead) {
			if (shouldDisplaySection("tempo.teams.view.configuration")) {
				sectionLinks.add(getSectionLink(SECTION_CONFIGURATION, "tempo-teams.section.configuration", teamId));
			}
		}
		
		return sectionLinks;
	}

	private SimpleLink getSectionLink(String sectionName, String labelI18nProperty, int teamId) {
		// Example: team 7, section "reports" gives
		// "/secure/TempoTeam!default.jspa?teamId=7&section=reports". The section name also serves
		// as the link id.
		String url = "/secure/TempoTeam!default.jspa?teamId=" + teamId + "&section=" + sectionName;
		String label = authenticationContext.getI18nHelper().getText(labelI18nProperty);

		Map<String, String> params = Maps.newHashMap();
		params.put("section", sectionName);

		return new SimpleLinkImpl(sectionName, label, label, null, null, params, url, null);
	}

	/**
	 * Unlike getTeamNavigationLinks, the raw tab key is the link id and the title, the translated
	 * text is the label, and no team is added to the context. Example: tab "plans", section
	 * "overview", team 3 give id "plans" and
	 * "/secure/TempoTeam!default.jspa?teamId=3&tab=plans&section=overview".
	 */
	public List<SimpleLink> getTeamTabs(final String location, final String section, final int teamId) {
		JiraHelper helper = getJiraHelper();
		Map<String, Object> context = helper.getContextParams();

		// build a tab link for each displayable web panel
		List<SimpleLink> links = Lists.newArrayList();
		List<WebPanelModuleDescriptor> descriptors = webInterfaceManager.getDisplayableWebPanelDescriptors(location,
				context);

		for (WebPanelModuleDescriptor descriptor : descriptors) {
			String tab = descriptor.getParams().get("tab");
			String url = "/secure/TempoTeam!default.jspa?teamId=" + teamId + "&tab=" + tab + "&section=" + section;
			String title = authenticationContext.getI18nHelper().getText(descriptor.getWebLabel().getKey());

			SimpleLink link = new SimpleLinkImpl(tab, title, tab, null, null, descriptor.getParams(), url, null);

			links.add(link);
		}

		return links;
	}

	/**
	 * Joins the HTML of every displayable panel at location whose "section" parameter equals
	 * section, in descriptor order, or returns an empty string. The context carries the teams, the
	 * user's name, a TextUtils instance and a flag for whether the plugin with the given key is
	 * enabled.
	 */
	public String getTeamsSectionHtml(final String location, final String section, final Collection<Team> teams) {
		JiraHelper helper = getJiraHelper();
		Map<String, Object> context = helper.getContextParams();
		context.put("req", context.get("request"));
		context.put("username", authenticationContext.getUser().getName());
		context.put("textutils", new TextUtils());
		context.put("teams", teams);
		context.put("isPlannerInstalled", pluginAccessor.isPluginEnabled("com.pridedor.tempo-planner"));
		List<WebPanelModuleDescriptor> descriptors = webInterfaceManager.getDisplayableWebPanelDescriptors(location,
				context);

		StringBuilder builder = new StringBuilder();

		for (WebPanelModuleDescriptor descriptor : descriptors) {
			String panelSection = descriptor.getParams().get("section");
			if (panelSection.equals(section)) {
				builder.append(descriptor.getModule().getHtml(context));
			}
		}

		return builder.toString();
	}

	/**
	 * The context is a fresh map holding only the username, not one from getJiraHelper. Example: a
	 * panel with section "archived" yields id "teams-section-link-archived" and URL
	 * "/secure/TempoTeams!default.jspa?section=archived".
	 */
	public List<SimpleLink> getTeamsSectionLinks(final String location) {
		Map<String, Object> context = Maps.newHashMap();

		context.put("username", authenticationContext.getUser().getName());

		List<SimpleLink> links = Lists.newArrayList();
		List<WebPanelModuleDescriptor> descriptors = webInterfaceManager.getDisplayableWebPanelDescriptors(location,
				context);

		for (WebPanelModuleDescriptor descriptor : descriptors) {
			String section = descriptor.getParams().get("section");
			String url = "/secure/TempoTeams!default.jspa?section=" + section;
			String label = authenticationContext.getI18nHelper().getText(descriptor.getWebLabel().getKey());

			SimpleLink link = new SimpleLinkImpl("teams-section-link-" + section, label, label, null, null,
					descriptor.getParams(), url, null);

			links.add(link);
		}

		return links;
	}

	/**
	 * Both configure-link methods return the links SimpleLinkManager finds in a fixed section for
	 * the current user.
	 */
	public List<SimpleLink> getTeamsConfigureLinks() {
		return linkManager.getLinksForSection("tempo.team.browser.toolbar.configure", authenticationContext.getUser(),
				getJiraHelper());
	}

	public List<SimpleLink> getTeamConfigureLinks(final Team team) {
		return linkManager.getLinksForSection("tempo.team.view.toolbar.configure", authenticationContext.getUser(),
				getJiraHelper());
	}

	/**
	 * Wraps the executing request in a JiraHelper and copies the context's "request" entry under
	 * "req" as well, so templates can use either name.
	 */
	protected JiraHelper getJiraHelper() {
		JiraHelper helper = new JiraHelper(ExecutingHttpRequest.get());
		Map<String, Object> context = helper.getContextParams();
		context.put("req", context.get("request"));

		return helper;
	}

}
