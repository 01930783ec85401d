package com.pridedor.team.ui;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.google.common.collect.Maps;
import com.opensymphony.util.TextUtils;
import com.pridedor.core.view.api.DateUtils;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamService;

import java.util.Map;

/**
 * Base for the team context providers. The team id and selected team are kept per thread, so the
 * getters report what the latest getContextMap call of the same request resolved.
 */
public abstract class TeamContextProvider implements ContextProvider {
    private final ThreadLocal<Team> selectedTeam = new ThreadLocal<>();
    private final ThreadLocal<Integer> teamId = ThreadLocal.withInitial(() -> 0);
    protected final JiraAuthenticationContext jiraAuthenticationContext;
    protected final TeamService teamService;
    protected final I18nResources i18nResources;

    protected TeamContextProvider(JiraAuthenticationContext authenticationContext, TeamService teamService, I18nResources i18nResources) {
        jiraAuthenticationContext = authenticationContext;
        this.teamService = teamService;
        this.i18nResources = i18nResources;
    }

    @Override
    public void init(Map params) throws PluginParseException {
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> map) {
        return getContextMap();
    }

    public Map<String, Object> getContextMap() {
        JiraHelper jiraHelper = new JiraHelper(ExecutingHttpRequest.get());
        return getContextMap(jiraHelper);
    }

    protected Map<String, Object> getContextMap(JiraHelper jiraHelper) {
        Map<String, Object> retMap = Maps.newHashMap();
        // Without a request the map stays empty, teamId is 0 and selectedTeam null.
        teamId.remove();
        selectedTeam.remove();
        if (jiraHelper.getRequest() != null) {

            /*
                For proper working of the tempo-team context providers (module -> components)
                a preceding JIRA actions are needed that define a teamId.
             */
            teamId.set(Integer.valueOf(jiraHelper.getRequest().getParameter("teamId")));
            // The team is looked up only for a positive id. An invalid outcome leaves selectedTeam
            // null.
            if (teamId.get() > 0) {
                ServiceOutcome<Team> outcome = teamService.getTeam(teamId.get());
                if (outcome.isValid()) {
                    selectedTeam.set(outcome.getReturnedValue());
                }
            }

            // Subclasses test for this key to tell whether a request was present.
            retMap.put("req", jiraHelper.getRequest());
            retMap.put("textutils", new TextUtils());
            retMap.put("tempoDateUtils", new DateUtils(i18nResources.getLocale()));
            retMap.put("team", selectedTeam.get());
        }
        return retMap;
    }

    public Team getSelectedTeam() {
        return selectedTeam.get();
    }


    public int getTeamId() {
        return teamId.get();
    }

    protected ApplicationUser getUser() {
        return jiraAuthenticationContext.getUser();
    }
}
