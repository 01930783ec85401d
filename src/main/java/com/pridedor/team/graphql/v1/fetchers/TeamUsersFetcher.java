/*
 * Resolves a team's members for the current day. It reads the team id from the parent TeamBean and
 * asks the team service for the members active today. For each member it looks up the user by key
 * and that member's membership active today, then combines the two into a MemberBean. The result
 * keeps the service's member order, and each member costs one user lookup and one membership
 * lookup.
 */
package com.pridedor.team.graphql.v1.fetchers;

import com.atlassian.jira.bc.ServiceOutcome;
import com.google.common.collect.Lists;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.api.member.TeamMembership;
import com.pridedor.team.graphql.v1.beans.MemberBean;
import com.pridedor.team.graphql.v1.beans.TeamBean;

import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;

import java.util.Collection;

import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamUsersFetcher implements DataFetcher {
    private TeamService teamService;
    private UserRepository userRepository;

    @Autowired
    public TeamUsersFetcher(TeamService teamService, UserRepository userRepository) {
        this.teamService = teamService;
        this.userRepository = userRepository;
    }

    @Override
    public Object get(DataFetchingEnvironment environment) {
        int teamId = ((TeamBean)environment.getSource()).getId();
        // The false flag goes to getActiveUsers unchanged; Joda's LocalDate.now() takes today's
        // date in the server's default time zone.
        ServiceOutcome<Collection<TeamMember>> outcomeMembers = teamService.getActiveUsers(teamId, false, LocalDate.now());
        Collection<TeamMember> members = outcomeMembers.get();

        Collection<MemberBean> memberBeans = Lists.newArrayList();
        for (TeamMember member : members) {
            TempoUser user = userRepository.getUserByKey(member.getUserKey());
            ServiceOutcome<TeamMembership> outcomeMembership = teamService.getActiveMembership(member.getId(), LocalDate.now());
            TeamMembership teamMembership = outcomeMembership.get();
            memberBeans.add(MemberBean.from(user, teamMembership));
        }

        return memberBeans;
    }
}
