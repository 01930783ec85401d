/*
 * Keeps the membership's days as one LocalDateRange, and the from/to getters and setters read or
 * replace one end of that range. The range starts unbounded, so a model made with the no-arg
 * constructor covers every day until dates are set. The copy constructor takes every field from an
 * API membership and wraps the role only when there is one.
 */
package com.pridedor.team.ao.v2.membership;

import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.team.ao.v2.role.TeamRoleModel;
import com.pridedor.team.ao.v2.role.TeamRoleModelImpl;
import com.pridedor.team.api.member.TeamMembership;

import java.util.Comparator;

import org.joda.time.LocalDate;

/**
 * A stored membership of a team member: its days (the to date is exclusive), availability and
 * role. Memberships sort by their first day (an open start first), then by id.
 */
public class TeamMembershipModel implements Comparable<TeamMembershipModel> {
    /**
     * nullsFirst places an open start before any real day; among memberships that start on the
     * same day, the one with id 4 sorts before the one with id 7.
     */
    private static final Comparator<TeamMembershipModel> ORDER = Comparator
            .comparing(TeamMembershipModel::getFromDate, Comparator.nullsFirst(Comparator.<LocalDate>naturalOrder()))
            .thenComparingInt(TeamMembershipModel::getId);

    private int id;
    private int teamMemberId;
    private int teamId;
    private TeamRoleModel teamRoleModel;
    private int availability;
    /**
     * A non-null default lets setFromDate and setToDate work on a fresh model, because both call
     * methods on the current range.
     */
    private LocalDateRange dateRange = LocalDateRange.unbounded();

    public TeamMembershipModel() {
    }

    public TeamMembershipModel(TeamMembership membership) {
        this.id = membership.getId();
        this.teamMemberId = membership.getTeamMemberId();
        this.teamId = membership.getTeamId();
        // With no role the field stays null, and a role wrapped from the API never carries an i18n
        // key.
        if (membership.getTeamRole() != null) {
            this.teamRoleModel = new TeamRoleModelImpl(membership.getTeamRole());
        }
        this.availability = membership.getAvailability();
        this.dateRange = membership.getDateRange();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTeamMemberId() {
        return teamMemberId;
    }

    public void setTeamMemberId(int teamMemberId) {
        this.teamMemberId = teamMemberId;
    }

    public int getTeamId() {
        return teamId;
    }

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    public TeamRoleModel getTeamRoleModel() {
        return teamRoleModel;
    }

    public void setTeamRoleModel(TeamRoleModel teamRoleModel) {
        this.teamRoleModel = teamRoleModel;
    }

    public int getAvailability() {
        return availability;
    }

    public void setAvailability(int availability) {
        this.availability = availability;
    }

    public LocalDateRange getDateRange() {
        return dateRange;
    }

    public void setDateRange(LocalDateRange dateRange) {
        this.dateRange = dateRange;
    }

    public LocalDate getFromDate() {
        return dateRange.getStartInclusive();
    }

    public LocalDate getToDate() {
        return dateRange.getEndExclusive();
    }

    /**
     * Each setter assigns whatever the range's with-method returns and leaves the other end as it
     * was; setFromDate(day 1) followed by setToDate(day 10) covers days 1 through 9.
     */
    public void setFromDate(LocalDate fromDate) {
        this.dateRange = dateRange.withStartInclusive(fromDate);
    }

    public void setToDate(LocalDate toDate) {
        this.dateRange = dateRange.withEndExclusive(toDate);
    }

    @Override
    public int compareTo(TeamMembershipModel other) {
        return ORDER.compare(this, other);
    }
}
