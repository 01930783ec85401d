/*
 * Holds, per permission, the team-member pairs a user's permissions cover and answers date
 * questions about them. The Builder collects memberships per permission, the constructor wraps
 * each in TeamMemberships, and queries look up the permission, falling back to
 * TeamMemberships.none. All hasPermissionForUser overloads narrow to the range form: no date means
 * an unbounded range, and one date means a one-day range.
 */
package com.pridedor.pgp;

import com.google.common.collect.Maps;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.pgp.services.TeamMembership;
import com.pridedor.pgp.services.TeamMemberships;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.joda.time.LocalDate;

public class UserMemberPermissionsImpl implements UserMemberPermissions {

    private final Map<TempoPermission, TeamMemberships> membershipsAffectedByPermission = Maps.newHashMap();

    /**
     * Private, so instances come only from Builder; each collection is wrapped once here rather
     * than on every query.
     */
    private UserMemberPermissionsImpl(Map<TempoPermission, Collection<TeamMembership>> membershipsByPermission) {
        for (Map.Entry<TempoPermission, Collection<TeamMembership>> entry : membershipsByPermission.entrySet()) {
            membershipsAffectedByPermission.put(entry.getKey(), new TeamMemberships(entry.getValue()));
        }
    }

    public boolean hasPermissionForUser(String userKey, TempoPermission permission) {
        return hasPermissionForUser(userKey, permission, LocalDateRange.unbounded());
    }

    public boolean hasPermissionForUserNow(String userKey, TempoPermission permission) {
        // Joda's LocalDate.now() uses the JVM default time zone, so "today" follows the server's
        // zone.
        return hasPermissionForUser(userKey, permission, LocalDate.now());
    }

    public boolean hasPermissionForUser(String userKey, TempoPermission permission, LocalDate date) {
        if (date == null) {
            throw new IllegalArgumentException("Date should not be null");
        }

        return hasPermissionForUser(userKey, permission, LocalDateRange.oneDay(date));
    }

    public boolean hasPermissionForUser(String userKey, TempoPermission permission, LocalDateRange dateRange) {
        if (dateRange == null) {
            throw new IllegalArgumentException("DateRange should not be null");
        }

        return membershipsFor(permission).wasUserMemberDuring(userKey, dateRange);
    }

    public Collection<String> getMemberKeysCoveredByPermission(TempoPermission permission, LocalDateRange dateRange) {
        return getMembershipsCoveredByPermission(permission, dateRange).getMemberKeys();
    }

    public TeamMemberships getMembershipsCoveredByPermission(TempoPermission permission, LocalDateRange dateRange) {
        // Unlike hasPermissionForUser, the range is not null-checked here and is passed on as
        // given.
        return membershipsFor(permission).filterByDateRange(dateRange);
    }

    private TeamMemberships membershipsFor(TempoPermission permission) {
        return membershipsAffectedByPermission.getOrDefault(permission, TeamMemberships.none);
    }

    public static class Builder {

        private final Map<TempoPermission, Collection<TeamMembership>> membershipsByPermission = Maps.newHashMap();

        public Builder withPermission(TempoPermission permission, Collection<TeamMembership> memberships) {
            // A second call for the same permission replaces the earlier memberships instead of
            // merging them.
            membershipsByPermission.put(permission, memberships);
            return this;
        }

        public Builder withPermission(TempoPermission permission, TeamMemberships memberships) {
            return withPermission(permission, memberships.getMemberships());
        }

        public Builder withPermission(TempoPermission permission, TeamMembership... memberships) {
            return withPermission(permission, Arrays.asList(memberships));
        }

        public UserMemberPermissions build() {
            // The built instance fills its own map, so later withPermission calls on this builder
            // add nothing to it.
            return new UserMemberPermissionsImpl(membershipsByPermission);
        }

    }

}
