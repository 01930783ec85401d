package com.pridedor.team.api;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.platform.api.user.TempoUser;

import java.util.Collection;

/**
 * Teams as other parts of the host see them (custom fields, upgrade tasks), without the caller's
 * team permissions.
 */
public interface TeamManager {
    /**
     * Null when there is no such team.
     */
    Team getTeam(int teamId);

    /**
     * Null when no team has the name.
     */
    Team getTeamByName(String name);

    /**
     * Empty when there is no such team.
     */
    String getTeamName(int teamId);

    /**
     * The team's active users today, its groups' users included, who may be assigned the issue.
     */
    Collection<TempoUser> getAssignableTempoUsersInTeam(Team team, Issue issue);

    /**
     * The teams the user is a member of, directly or through a group, at any time.
     */
    Collection<Team> getTeamsForUser(ApplicationUser user);

    Collection<Team> getTeamsWhereUserIsLead(ApplicationUser user);
}
