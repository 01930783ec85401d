/*
 * Holds one user's membership of one team over a date range as an immutable value: the constructor
 * sets the three fields once and nothing changes them. Two memberships are equal only when user
 * key, date range and team id all match, and the hash uses the same three. Overlap checks go to
 * LocalDateRange.intersects, and getMemberPeriod passes the user and range, without the team, to a
 * new MemberPeriod.
 */
package com.pridedor.pgp.services;

import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.team.api.member.MemberPeriod;

import java.util.Objects;

/**
 * A user's membership of a team over a range of days, as the permission groups see it.
 */
public class TeamMembership {
    private final String userkey;
    private final LocalDateRange dateRange;
    private final int teamId;

    public TeamMembership(String userkey, LocalDateRange dateRange, int teamId) {
        this.userkey = userkey;
        this.dateRange = dateRange;
        this.teamId = teamId;
    }

    public String getUserkey() {
        return userkey;
    }

    public LocalDateRange getDateRange() {
        return dateRange;
    }

    public int getTeamId() {
        return teamId;
    }

    /**
     * Null-safe: a membership with a null user key matches a null argument.
     */
    public boolean isForUser(String userKey) {
        return Objects.equals(userkey, userKey);
    }

    public boolean intersects(LocalDateRange range) {
        return dateRange.intersects(range);
    }

    public MemberPeriod getMemberPeriod() {
        return new MemberPeriod(userkey, dateRange);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TeamMembership)) {
            return false;
        }
        TeamMembership other = (TeamMembership) o;
        return teamId == other.teamId && Objects.equals(userkey, other.userkey) && Objects.equals(dateRange, other.dateRange);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userkey, dateRange, teamId);
    }
}
