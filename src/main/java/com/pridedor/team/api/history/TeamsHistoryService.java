package com.pridedor.team.api.history;

import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.Team;

import java.util.List;

/**
 * Provides methods to interact with the teams history
 */
public interface TeamsHistoryService
{
    /**
     *
     * @param user - to store record for
     * @param team - to store in history for chosen user
     */
    void storeTeam(TempoUser user, Team team);

    /**
     * Returns teams from history for given user
     * @param user - to get teams from history for
     * @param limit - amount of items to return
     * @return collection of Team objects from history
     */
    List<Team> getRecentTeams(TempoUser user, int limit);
}
