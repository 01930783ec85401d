/*
 * Resolves a team's program by loading the team again with the id of the parent TeamBean and
 * mapping its program to a ProgramBean. The field is null when either the team or its program is
 * absent.
 */
package com.pridedor.team.graphql.v1.fetchers;

import com.atlassian.jira.bc.ServiceOutcome;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.graphql.v1.beans.ProgramBean;
import com.pridedor.team.graphql.v1.beans.TeamBean;

import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamProgramFetcher implements DataFetcher {
    private TeamService teamService;

    @Autowired
    public TeamProgramFetcher(TeamService teamService) {
        this.teamService = teamService;
    }

    @Override
    public Object get(DataFetchingEnvironment environment) {
        TeamBean teamBean = (TeamBean)environment.getSource();
        int id = teamBean.getId();
        ServiceOutcome<Team> outcome = teamService.getTeam(id);
        Team team = outcome.get();
        if (team == null) {
            return null;
        }
        // Both null checks end in null, so a caller cannot tell a missing team from a team that
        // has no program.
        if (team.getProgram() == null) {
            return null;
        }
        return ProgramBean.fromProgram(team.getProgram());
    }
}
