/*
 * A Jira web action that shows one team. doDefault checks for a logged-in user and a valid team,
 * wraps the team in TeamViewModel, then picks the section and tab. It requires the matching
 * web-resource contexts and records the visit in team history. The teamId, tab and section fields
 * arrive through their setters, and every getter that reads team assumes doDefault has already
 * loaded it.
 */
package com.pridedor.team.ui;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.pridedor.platform.api.user.UserAvatarService;
import com.pridedor.platform.jira.user.JiraUserUtils;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.api.history.TeamsHistoryService;
import com.pridedor.team.buildinfo.BuildInfo;
import com.pridedor.team.service.TeamAccessManager;
import com.pridedor.team.spi.webfragment.TeamsWebfragments;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TeamView extends JiraWebActionSupport {
    public static final String CONFIGURATION = "configuration";
    public static final String OVERVIEW = "overview";
    public static final String SUMMARY = "summary";
    private final PageBuilderService pageBuilderService;
    private final UserAvatarService avatarService;
    private final TeamService teamService;
    private final TeamsHistoryService teamsHistoryService;
    private final TeamAccessManager teamAccessManager;
    private final TeamsWebfragments teamsWebfragments;
    private final PluginAccessor pluginAccessor;

    private Team team;

    private int teamId;

    private String tab;
    private String section;
  
    public TeamView(PageBuilderService pageBuilderService, UserAvatarService avatarService, 
                    TeamService teamService, TeamsHistoryService teamsHistoryService, 
                    TeamAccessManager teamAccessManager, TeamsWebfragments teamsWebfragments,
                    PluginAccessor pluginAccessor) {
        this.pageBuilderService = pageBuilderService;
        this.avatarService = avatarService;
        this.teamService = teamService;
        this.teamsHistoryService = teamsHistoryService;
        this.teamAccessManager = teamAccessManager;
        this.teamsWebfragments = teamsWebfragments;
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public String doDefault() throws Exception {
        // Both failures, no logged-in user and an invalid team lookup, give the same
        // permissionviolation result.
        if (!isAllowedAccess()) return "permissionviolation";
        ServiceOutcome<Team> teamOutcome = teamService.getTeam(teamId);
        if (!teamOutcome.isValid()) return "permissionviolation";

        // Must come before the section checks, because hasManageTeamsPermission and the link
        // getters below read team.
        this.team = new TeamViewModel(teamOutcome.getReturnedValue(), avatarService);

        // A user without manage permission who asks for the configuration section is sent to the
        // overview summary instead, replacing any requested tab.
        if (CONFIGURATION.equals(section) && !hasManageTeamsPermission()) {
            section = OVERVIEW;
            tab = SUMMARY;
        }
        
        if (StringUtils.isBlank(section)) {
            // A blank section becomes the id of the first section link, or an empty string when
            // there are none.
            Iterator<SimpleLink> sectionIterator = getTeamSectionLinks().iterator();
            section = sectionIterator.hasNext() ? sectionIterator.next().getId() : "";
        }
        
        if (StringUtils.isBlank(tab)) {
            // Runs after the section is settled, because getTeamTabs looks up the tabs of that
            // section.
            Iterator<SimpleLink> tabIterator = getTeamTabs().iterator();
            tab = tabIterator.hasNext() ? tabIterator.next().getId() : "";
        }

        // For section overview and tab summary, this requires tempo.teams.view,
        // tempo.teams.view.overview and tempo.teams.view.overview.summary.
        pageBuilderService.assembler().resources().requireContext("tempo.teams.view");
        pageBuilderService.assembler().resources().requireContext("tempo.teams.view." + section);
        pageBuilderService.assembler().resources().requireContext("tempo.teams.view." + section + "." + tab);
        
        // Reached only after the team loaded and access passed, so only viewed teams are stored in
        // the user's history.
        teamsHistoryService.storeTeam(JiraUserUtils.toTempoUser(getLoggedInUser()), team);
        
        return SUCCESS;
    }
    
    public boolean isCurrentUserCanBrowseUsers() {
        return hasPermission(Permissions.USER_PICKER);
    }
    
    public boolean hasManageTeamsPermission() {
        // Passes the current team field, which is null until doDefault has loaded it.
        return !teamAccessManager.validateManageTeamPermissionForUser(JiraUserUtils.toTempoUser(getLoggedInUser()), team).hasAnyErrors();
    }
    
    public boolean isTeamLeader() {
        // Compares user keys, not names; once the team has a lead, getLoggedInUser().getKey() is
        // called, so a logged-in user is needed.
        return team != null && team.getTempoLead() != null && team.getTempoLead().getKey().equals(getLoggedInUser().getKey());
    }
    
    public boolean isAllowedAccess() {
        return getLoggedInUser() != null;
    }
    
    public List<SimpleLink> getTeamSectionLinks() {
        // The sections offered depend on manage permission and on whether the current user leads
        // the team.
        return teamsWebfragments.getTeamSectionLinks(team.getId(), hasManageTeamsPermission(), isTeamLeader());
    }
    
    public List<SimpleLink> getTeamTabs() {
        return teamsWebfragments.getTeamTabs("tempo.teams.view." + section, section, team.getId());
    }
    
    public String getPanelSectionHtml() {
        // Same panel lookup as getTabHtml, keyed by the section's location and the tab.
        return teamsWebfragments.getTeamPanel("tempo.teams.view." + section, tab, team);
    }
    
    public List<SimpleLink> getConfigureLinks() {
        return teamsWebfragments.getTeamConfigureLinks(team);
    }
    
    public List<SimpleLink> getModeLinks() {
        return teamsWebfragments.getTeamModes(team);
    }
    
    public List<SimpleLink> getNavigationLinks() {
        return teamsWebfragments.getTeamNavigationLinks("tempo.teams.view." + section, section, team);
    }
    
    public String getTabHtml() {
        return teamsWebfragments.getTeamPanel("tempo.teams.view." + section, tab, team);
    }

    public Team getTeam() {
        return team;
    }

    public int getTeamId() {
        return teamId;
    }

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    public String getTab() {
        return tab;
    }

    public void setTab(String tab) {
        this.tab = tab;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }
    
    public static boolean isMilestoneVersion() {
       return BuildInfo.isMilestoneVersion();
    }
    
    public boolean getIsPlannerInstalled() {
        // True only when the plugin with key com.pridedor.tempo-planner is enabled.
        return pluginAccessor.isPluginEnabled("com.pridedor.tempo-planner");
    }
}
