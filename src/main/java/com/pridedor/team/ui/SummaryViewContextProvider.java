/*
 * Gives the overview summary page the selected team and three web-fragment panels, top, left and
 * right, each rendered by TeamsWebfragments for the same location and team.
 */
package com.pridedor.team.ui;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.spi.webfragment.TeamsWebfragments;

import java.util.Map;

public class SummaryViewContextProvider extends TeamContextProvider {
    private final TeamsWebfragments teamsWebfragments;
    /**
     * Location shared by all three panel lookups; only the panel name differs.
     */
    private final String summaryLocation = "tempo.teams.view.overview.summary";

    public SummaryViewContextProvider(
            JiraAuthenticationContext authenticationContext, TeamService teamService,
            TeamsWebfragments teamsWebfragments, I18nResources i18nResources) {
        super(authenticationContext, teamService, i18nResources);
        this.teamsWebfragments = teamsWebfragments;
    }

    public String getTopPanelHtml(Team team) {
        return teamsWebfragments.getPageDetailPanel(summaryLocation, "top", team);
    }

    public String getLeftPanelHtml(Team team) {
        return teamsWebfragments.getPageDetailPanel(summaryLocation, "left", team);
    }

    public String getRightPanelHtml(Team team) {
        return teamsWebfragments.getPageDetailPanel(summaryLocation, "right", team);
    }

    @Override
    public Map<String, Object> getContextMap() {
        // Unlike SummaryContextProvider this never returns null: without a request the base map is
        // empty and the team is null, yet the three panels are still requested with a null team.
        Map<String, Object> contextMap = super.getContextMap();
        contextMap.put("selectedTeam", getSelectedTeam());
        contextMap.put("topPanelHtml", getTopPanelHtml(getSelectedTeam()));
        contextMap.put("leftPanelHtml", getLeftPanelHtml(getSelectedTeam()));
        contextMap.put("rightPanelHtml", getRightPanelHtml(getSelectedTeam()));
        return contextMap;
    }

}
