/*
 * GraphQL data fetcher that reads the integer "id" argument, loads that team through the team
 * service, and maps it to a TeamBean. It returns null when the outcome holds no team.
 */
package com.pridedor.team.graphql.v1.fetchers;

import com.atlassian.jira.bc.ServiceOutcome;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.graphql.v1.beans.TeamBean;

import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamFetcher implements DataFetcher {
    private TeamService teamService;

    @Autowired
    public TeamFetcher(TeamService teamService) {
        this.teamService = teamService;
    }

    @Override
    public Object get(DataFetchingEnvironment environment) {
        // The cast unboxes the argument, so the schema must supply "id" as a non-null integer.
        int id = (Integer)environment.getArgument("id");

        ServiceOutcome<Team> outcome = teamService.getTeam(id);
        Team team = outcome.get();
        if (team == null) {
            return null;
        }
        return TeamBean.from(team);
    }
}
