/*
 * Query view over resolved team members that answers which member keys or member periods fall
 * within a date range.
 */
package com.pridedor.team.api.member;

import com.pridedor.core.datetime.range.LocalDateRange;

import java.util.Set;

public interface ExpandedTeamMembers
{

    boolean isEmpty();

    Set<String> getTeamMemberKeysInPeriod( LocalDateRange dateRange );

    Set<MemberPeriod> getMemberPeriodsInPeriod( LocalDateRange dateRange );
}
