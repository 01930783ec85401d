/*
 * Implements the membership expander service by passing the team ids straight to
 * TeamMembershipExpander and returning its result. It adds no logic of its own for either the key
 * set or the expanded members.
 */
package com.pridedor.team.service.member;

import com.pridedor.team.ao.TeamMembershipExpander;
import com.pridedor.team.api.member.ExpandedTeamMembers;
import com.pridedor.team.api.member.TeamMembershipExpanderService;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamMembershipExpanderServiceCloud implements TeamMembershipExpanderService {

    private TeamMembershipExpander teamMembershipExpander;

    /**
     * Spring supplies the expander through this constructor.
     */
    @Autowired
    public TeamMembershipExpanderServiceCloud(TeamMembershipExpander teamMembershipExpander) {
        this.teamMembershipExpander = teamMembershipExpander;
    }

    @Override
    public Set<String> expandMembers(Long... teamIds) {
        return teamMembershipExpander.expandMembers(teamIds);
    }

    @Override
    public ExpandedTeamMembers expandTeamMembers(Long... teamIds) {
        return teamMembershipExpander.expandTeamMembers(teamIds);
    }
}
