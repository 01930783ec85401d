/*
 * Expands teams into their individual members. Both public methods load the member periods for all
 * given team ids from TeamAOService. They then replace each group entry with the per-user periods
 * that the group's expandGroup returns through the group manager. expandMembers keeps only the
 * member keys, while expandTeamMembers keeps the periods themselves in a MemberPeriodContainer.
 */
package com.pridedor.team.service.member;

import com.google.common.collect.Sets;
import com.pridedor.team.ao.MemberPeriodContainer;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.api.member.ExpandedTeamMembers;
import com.pridedor.team.api.member.MemberPeriod;
import com.pridedor.team.api.member.TeamMembershipExpanderService;
import com.pridedor.team.service.util.TempoTeamsGroupManager;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class TeamMembershipExpanderServiceP2 implements TeamMembershipExpanderService {

    private final TeamAOService teamAOService;
    private final TempoTeamsGroupManager teamsGroupManager;

    public TeamMembershipExpanderServiceP2(TeamAOService teamAOService, TempoTeamsGroupManager teamsGroupManager) {
        this.teamAOService = teamAOService;
        this.teamsGroupManager = teamsGroupManager;
    }

    @Override
    public Set<String> expandMembers(Long... teamIds) {
        // A hash set keeps each key once. A user who is in two of the teams, or who is both named
        // directly and reached through a group, appears a single time.
        Set<String> memberKeys = Sets.newHashSet();
        final List<MemberPeriod> memberPeriods = teamAOService.getTeamMemberPeriods(Arrays.asList(teamIds));
        memberPeriods.forEach(m -> addMemberKeyToSet(memberKeys, m));
        return memberKeys;
    }

    @Override
    public ExpandedTeamMembers expandTeamMembers(Long... teamIds) {
        final MemberPeriodContainer container = new MemberPeriodContainer();
        final List<MemberPeriod> memberPeriods = teamAOService.getTeamMemberPeriods(Arrays.asList(teamIds));
        memberPeriods.forEach(m -> addMemberPeriodToContainer(container, m));
        return container;
    }

    private void addMemberKeyToSet(Set<String> memberKeys, MemberPeriod memberPeriod) {
        // A group period contributes the keys of all its expanded users, never its own key.
        if (memberPeriod.isGroupKey()) {
            memberKeys.addAll(memberPeriod.expandGroup(teamsGroupManager).stream().map(MemberPeriod::getMemberKey).collect(Collectors.toList()));
        } else {
            memberKeys.add(memberPeriod.getMemberKey());
        }
    }

    /**
     * A group entry is never added itself, only the periods that expandGroup returns for it.
     * Direct user periods are added unchanged.
     */
    private void addMemberPeriodToContainer(MemberPeriodContainer container, MemberPeriod memberPeriod) {
        if (memberPeriod.isGroupKey()) {
            container.addMembers(memberPeriod.expandGroup(teamsGroupManager));
        } else {
            container.addMember(memberPeriod);
        }
    }
}
