/*
 * Collects member periods in a hash set, so a period equal to one already added is kept once.
 * Given a date range, it answers which periods overlap it, or which member keys have an
 * overlapping period.
 */
package com.pridedor.team.ao;

import com.google.common.collect.Sets;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.team.api.member.ExpandedTeamMembers;
import com.pridedor.team.api.member.MemberPeriod;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class MemberPeriodContainer implements ExpandedTeamMembers {
    /**
     * MemberPeriod equality decides what counts as a duplicate in this set.
     */
    private Set<MemberPeriod> teamMembers = Sets.newHashSet();

    public void addMembers(List<MemberPeriod> memberPeriods) {
        this.teamMembers.addAll(memberPeriods);
    }

    public void addMember(MemberPeriod memberPeriod) {
        this.teamMembers.add(memberPeriod);
    }
    public boolean isEmpty() {
        return this.teamMembers.isEmpty();
    }

    /**
     * A period is kept when its date range intersects the queried range. An empty container yields
     * an empty set.
     */
    public Set<MemberPeriod> getMemberPeriodsInPeriod(LocalDateRange dateRange) {
        return this.teamMembers.stream()
                .filter(membership -> membership.getDateRange().intersects(dateRange))
                .collect(Collectors.toSet());
    }

    public Set<String> getTeamMemberKeysInPeriod(LocalDateRange dateRange) {
        // Keys are collected into a set, so a member with several overlapping periods appears
        // once. For example, member "u1" with two intersecting periods gives {"u1"}.
        return this.getMemberPeriodsInPeriod(dateRange).stream().map(MemberPeriod::getMemberKey).collect(Collectors.toSet());
    }
}
