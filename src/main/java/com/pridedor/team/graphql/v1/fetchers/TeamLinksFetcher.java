/*
 * Resolves a team's links. It takes the parent TeamBean that the GraphQL engine passes as source,
 * asks the link service for that team's links, and returns a new list with one TeamLinkBean per
 * link, in the service's iteration order.
 */
package com.pridedor.team.graphql.v1.fetchers;

import com.atlassian.jira.bc.ServiceOutcome;
import com.google.common.collect.Lists;
import com.pridedor.team.api.link.TeamLink;
import com.pridedor.team.api.link.TeamLinkService;
import com.pridedor.team.graphql.v1.beans.TeamBean;
import com.pridedor.team.graphql.v1.beans.TeamLinkBean;

import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamLinksFetcher implements DataFetcher {
    private TeamLinkService teamLinkService;

    @Autowired
    public TeamLinksFetcher(TeamLinkService teamLinkService) {
        this.teamLinkService = teamLinkService;
    }

    @Override
    public Object get(DataFetchingEnvironment environment) {
        // The source is the parent object already resolved by the engine, so this fetcher works
        // only on a field whose parent resolves to a TeamBean.
        int teamId = ((TeamBean)environment.getSource()).getId();
        ServiceOutcome<Collection<TeamLink>> outcomeLinks = teamLinkService.getLinks(teamId);
        Collection<TeamLink> links = outcomeLinks.get();
        Collection<TeamLinkBean> teamLinkBeans = Lists.newArrayList();
        for (TeamLink link : links) {
            teamLinkBeans.add(TeamLinkBean.from(link));
        }
        return teamLinkBeans;
    }
}
