/*
 * Looks up team memberships in the user index and turns the index rows into TeamMembership values.
 * Each public method builds a fresh MembershipIndexQuery, narrows it by team ids or a user key and
 * by a date range or a single day, and then calls fetch, which runs the query through
 * userIndexService and converts every row. Lookups by team return TeamMemberships.none for an
 * empty id collection before any query is built. The current lookups take today's date from
 * SystemTime and search a one-day range.
 */
package com.pridedor.pgp.repositories;

import com.google.common.collect.ImmutableSet;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.pgp.services.TeamMembership;
import com.pridedor.pgp.services.TeamMemberships;
import com.pridedor.platform.api.time.SystemTime;
import com.pridedor.team.indexing.IndexQuery;
import com.pridedor.team.indexing.UserIndexRow;
import com.pridedor.team.indexing.ao.AoUserIndexService;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DefaultUserMembershipRepository implements UserMembershipRepository {
    private final AoUserIndexService userIndexService;
    private final SystemTime systemTime;

    @Autowired
    public DefaultUserMembershipRepository(AoUserIndexService userIndexService, SystemTime systemTime) {
        this.userIndexService = userIndexService;
        this.systemTime = systemTime;
    }

    @Override
    public TeamMemberships getMemberships(Collection<Integer> teamIds) {
        // Needed because forTeams ignores an empty collection, so the query would otherwise run
        // with no team restriction at all.
        if (teamIds.isEmpty()) {
            return TeamMemberships.none;
        }
        return query().forTeams(teamIds).fetch();
    }

    @Override
    public TeamMemberships getMemberships(Collection<Integer> teamIds, LocalDateRange dateRange) {
        if (teamIds.isEmpty()) {
            return TeamMemberships.none;
        }
        return query().forTeams(teamIds).intersecting(dateRange).fetch();
    }

    @Override
    public TeamMemberships getMembershipsOnPeriod(String userKey, LocalDateRange dateRange) {
        // No empty or null check here; the user key goes into the index query as given.
        return query().forUser(userKey).intersecting(dateRange).fetch();
    }

    @Override
    public TeamMemberships getCurrentMemberships(String userKey) {
        // "Current" means the membership range intersects the one-day range of today's system
        // date.
        return query().forUser(userKey).on(now()).fetch();
    }

    @Override
    public TeamMemberships getCurrentMemberships(Collection<Integer> teamIds) {
        if (teamIds.isEmpty()) {
            return TeamMemberships.none;
        }
        return query().forTeams(teamIds).on(now()).fetch();
    }

    /**
     * Keeps only the date part of the system time, so every moment of a day maps to the same
     * one-day range.
     */
    private LocalDate now() {
        return systemTime.currentSystemTime().toLocalDate();
    }

    /**
     * A new query object per call, because the narrowing methods change its builder in place and
     * must not carry over between lookups.
     */
    private MembershipIndexQuery query() {
        return new MembershipIndexQuery();
    }

    /**
     * Inner rather than static so that fetch can reach the enclosing userIndexService.
     */
    class MembershipIndexQuery {
        /**
         * Every query starts with withNullTeamId(false), and all later narrowing adds to this one
         * builder.
         */
        private IndexQuery.Builder queryBuilder = new IndexQuery.Builder().withNullTeamId(false);

        MembershipIndexQuery forTeam(int teamId) {
            queryBuilder.withRestrictedTeamIds(Collections.singleton(teamId));
            return this;
        }

        MembershipIndexQuery forTeams(Collection<Integer> ids) {
            // An empty collection leaves any earlier team restriction untouched instead of
            // clearing it.
            if (!ids.isEmpty()) {
                queryBuilder.withRestrictedTeamIds(ImmutableSet.copyOf(ids));
            }
            return this;
        }

        MembershipIndexQuery forUser(String userKey) {
            queryBuilder.withUserKeys(Collections.singleton(userKey));
            return this;
        }

        /**
         * Shorthand for a range covering exactly the given day.
         */
        MembershipIndexQuery on(LocalDate date) {
            return intersecting(LocalDateRange.oneDay(date));
        }

        MembershipIndexQuery intersecting(LocalDateRange dateRange) {
            queryBuilder.withDateRange(dateRange);
            return this;
        }

        TeamMemberships fetch() {
            // Rows are mapped in the order the index service returns them, one membership per row.
            List<UserIndexRow> rows = userIndexService.getRows(queryBuilder.build());
            return new TeamMemberships(
                rows.stream()
                    .map(this::asMembership)
                    .collect(Collectors.toList()));
        }

        private TeamMembership asMembership(UserIndexRow userIndexRow) {
            return new TeamMembership(
                userIndexRow.getUserKey(),
                removeAbsoluteBoundaries(userIndexRow.getDateRange()),
                userIndexRow.getTeamId());
        }

        // The index stores open bounds as sentinel first/last dates; turn them back into open bounds.
        private LocalDateRange removeAbsoluteBoundaries(LocalDateRange dateRange) {
            // "Not after" and "not before" also clear a bound that equals the sentinel exactly,
            // not only one beyond it; for example, a row running from ABSOLUTE_FIRST_DATE to a
            // real end date comes back with an open start and the same end.
            if (!dateRange.getStartInclusive().isAfter(UserIndexRow.ABSOLUTE_FIRST_DATE)) {
                dateRange = dateRange.withStartInclusive(null);
            }
            if (!dateRange.getEndExclusive().isBefore(UserIndexRow.ABSOLUTE_LAST_DATE)) {
                dateRange = dateRange.withEndExclusive(null);
            }
            return dateRange;
        }
    }
}
