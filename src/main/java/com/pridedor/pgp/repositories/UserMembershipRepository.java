/*
 * Declares lookups of team memberships by user key or by team ids, over all time, over a date
 * range, or for the current date.
 */
package com.pridedor.pgp.repositories;

import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.pgp.services.TeamMemberships;

import java.util.Collection;

public interface UserMembershipRepository {
    TeamMemberships getMembershipsOnPeriod(String userKey, LocalDateRange dateRange);

    TeamMemberships getMemberships(Collection<Integer> teamIds);

    TeamMemberships getMemberships(Collection<Integer> teamIds, LocalDateRange dateRange);

    TeamMemberships getCurrentMemberships(String userKey);

    TeamMemberships getCurrentMemberships(Collection<Integer> teamIds);
}
