/*
 * Represents a member's time-bounded place on a team, with availability as a percentage and a
 * role, and works out where two memberships clash. Dates live in one LocalDateRange whose start is
 * inclusive and whose end is exclusive. A null bound means open, and DateUtils replaces it with a
 * safe start or end date before comparing. isConflictingWith decides whether two memberships
 * clash, and getConflictingMemberships uses it with TeamMembershipBuilder to produce trimmed
 * copies of the clashing ones.
 */
package com.pridedor.team.service.member;

import com.google.common.collect.Lists;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.core.view.api.DateUtils;
import com.pridedor.team.api.member.TeamMembership;
import com.pridedor.team.api.role.TeamRole;

import java.util.Collection;

import org.joda.time.LocalDate;

public class TeamMembershipImpl implements TeamMembership {

    private int id;
    private int teamId;
    private int teamMemberId;
    private TeamRole teamRole;
    private LocalDateRange dateRange;
    private int availability;

    public TeamMembershipImpl() {}

    public TeamMembershipImpl(int id,
                              int teamId,
                              int teamMemberId,
                              LocalDate fromDate,
                              LocalDate toDate,
                              int availability,
                              TeamRole teamRole) {
        // The toDate given here is taken as an exclusive end, matching what getToDate returns.
        this(id, teamId, teamMemberId, LocalDateRange.withEndExclusive(fromDate, toDate), availability, teamRole);
    }

    public TeamMembershipImpl(int id,
                              int teamId,
                              int teamMemberId,
                              LocalDateRange dateRange,
                              int availability,
                              TeamRole teamRole) {
        this.id = id;
        this.teamId = teamId;
        this.teamMemberId = teamMemberId;
        this.dateRange = dateRange;
        this.availability = availability;
        this.teamRole = teamRole;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getTeamMemberId() {
        return teamMemberId;
    }

    @Override
    public TeamRole getTeamRole() {
        return teamRole;
    }

    @Override
    public LocalDateRange getDateRange() {
        return dateRange;
    }

    @Override
    public LocalDate getFromDate() {
        return dateRange.getStartInclusive();
    }

    @Override
    public LocalDate getToDate() {
        return dateRange.getEndExclusive();
    }

    @Override
    public int getAvailability() {
        return availability;
    }

    @Override
    public int getTeamId() {
        return teamId;
    }

    @Override
    public Collection<TeamMembership> getConflictingMemberships(Collection<TeamMembership> otherMemberships) {
        // A null collection is rejected, and an empty one gives an empty result.
        if (otherMemberships == null) {
            throw new IllegalArgumentException("Input of otherMemberships cannot be null.");
        }
        Collection<TeamMembership> conflictingMemberships = Lists.newArrayList();
        for (TeamMembership other : otherMemberships) {
            if (isConflictingWith(other)) {
                // Each clashing membership is copied, and the copy's dates are cut back to this
                // membership's range where they reach past it. For example, if the other starts on
                // day 1 and this one on day 5, the copy starts on day 5. The input memberships are
                // left unchanged.
                TeamMembershipBuilder conflicting = new TeamMembershipBuilder(other);
                if (DateUtils.getSafeStartDate(other.getFromDate()).isBefore(DateUtils.getSafeStartDate(getFromDate()))) {
                    conflicting.from(getFromDate());
                }
                if (DateUtils.getSafeEndDate(other.getToDate()).isAfter(DateUtils.getSafeStartDate(getToDate()))) {
                    conflicting.to(getToDate());
                }
                conflictingMemberships.add(conflicting.build());
            }
        }
        return conflictingMemberships;
    }

    @Override
    public boolean isConflictingWith(TeamMembership other) {
        LocalDate teamFrom = DateUtils.getSafeStartDate(getFromDate());
        // The exclusive end minus one day is the last included day. A range ending exclusively on
        // day 10 therefore does not overlap one starting on day 10.
        LocalDate teamTo = DateUtils.getSafeEndDate(getToDate()).minusDays(1);
        LocalDate otherFrom = DateUtils.getSafeStartDate(other.getFromDate());
        LocalDate otherTo = DateUtils.getSafeEndDate(other.getToDate()).minusDays(1);
        return other.getAvailability() + getAvailability() > 100 && !(otherTo.isBefore(teamFrom) || otherFrom.isAfter(teamTo));
    }

    @Override
    public int compareTo(TeamMembership o) {
        // A membership with no start date sorts before one that has a start date; two without
        // one compare equal.
        if (getFromDate() == null) {
            return o.getFromDate() == null ? 0 : -1;
        }
        if (o.getFromDate() == null) {
            return 1;
        }
        return getFromDate().compareTo(o.getFromDate());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (!(o instanceof TeamMembershipImpl)) { return false; }

        TeamMembershipImpl that = (TeamMembershipImpl) o;

        if (id != that.id) {
            return false;
        }
        if (teamId != that.teamId) {
            return false;
        }
        if (teamMemberId != that.teamMemberId) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + teamId;
        result = 31 * result + teamMemberId;
        return result;
    }
}
