/*
 * Keeps a per-user list of recently used teams in Jira's user history under one item type, storing
 * team ids and turning them back into teams through the team service.
 */
package com.pridedor.team.service.history;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserHistoryManager;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.jira.user.JiraUserUtils;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.api.history.TeamsHistoryService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TeamsHistoryServiceImpl implements TeamsHistoryService {

    private final UserHistoryManager userHistoryManager;
    private final TeamService teamService;
    /**
     * Shared by storeTeam and getRecentTeams; both must use the same type for stored ids to be
     * found again.
     */
    private UserHistoryItem.Type teamHistoryType;

    public TeamsHistoryServiceImpl(UserHistoryManager userHistoryManager, TeamService teamService) {
        this.teamHistoryType = new UserHistoryItem.Type("tempo-team");
        this.userHistoryManager = userHistoryManager;
        this.teamService = teamService;
    }

    @Override
    public void storeTeam(TempoUser user, Team team) {
        // A null team is ignored. The id is stored as text, e.g. 42 as "42".
        if (team != null) {
            userHistoryManager.addItemToHistory(teamHistoryType, JiraUserUtils.toApplicationUser(user), String.valueOf(team.getId()));
        }
    }

    @Override
    public List<Team> getRecentTeams(TempoUser user, int count) {
        List<Team> results = new ArrayList<>();

        List<UserHistoryItem> userHistoryItems = userHistoryManager.getHistory(teamHistoryType, JiraUserUtils.toApplicationUser(user));

        for (UserHistoryItem userHistoryItem : userHistoryItems) {
            // History entries are parsed back to int ids; a non-numeric id makes Integer.valueOf
            // throw.
            int teamId = Integer.valueOf(userHistoryItem.getEntityId());

            ServiceOutcome<Team> teamOutcome = teamService.getTeam(teamId);

            // Teams the service does not return validly are skipped and don't count toward the
            // limit. Results keep the history manager's order.
            if (teamOutcome.isValid()) results.add(teamOutcome.getReturnedValue());

            if (results.size() >= count) break;
        }

        return results;
    }

}
