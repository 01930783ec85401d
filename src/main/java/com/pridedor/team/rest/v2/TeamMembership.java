/*
 * Carries a membership's id, dates, availability, member id, team and role for serialization,
 * storing both ends of the period as yyyy-MM-dd strings. Both constructors end in the range-based
 * one, which formats the range's inclusive start and inclusive end, so dateTo names the last day
 * the membership covers.
 */
package com.pridedor.team.rest.v2;

import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.team.api.TeamImpl;

import java.text.SimpleDateFormat;

import javax.xml.bind.annotation.XmlAttribute;

import org.joda.time.LocalDate;

public class TeamMembership
{
    @XmlAttribute
    int id;

    @XmlAttribute
    String dateFrom;

    @XmlAttribute
    String dateTo;

    @XmlAttribute
    String availability;

    @XmlAttribute
    int teamMemberId;

    @XmlAttribute
    TeamImpl team;

    @XmlAttribute
    TeamRole role;

    public TeamMembership(int id, LocalDate dateFrom, LocalDate dateTo, String availability, int teamMemberId, TeamImpl team, TeamRole role)
    {
        // The from and to dates are both treated as included days.
        this(id, LocalDateRange.withEndInclusive(dateFrom, dateTo), availability, teamMemberId, team, role);
    }

    public TeamMembership(int id, LocalDateRange dateRange, String availability, int teamMemberId, TeamImpl team, TeamRole role)
    {
        this.id = id;
        this.dateFrom = formatANSI(dateRange.getStartInclusive());
        this.dateTo = formatANSI(dateRange.getEndInclusive());
        this.availability = availability;
        this.teamMemberId = teamMemberId;
        this.team = team;
        this.role = role;
    }

    private String formatANSI(LocalDate date)
    {
        // A missing date stays null here, unlike TeamMembershipBean, which gives an empty string.
        if (date == null)
            return null;

        // A new formatter is made for each call, since SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date.toDate());
    }

    public int getId()
    {
        return id;
    }

    public String getDateFrom()
    {
        return dateFrom;
    }

    public String getDateTo()
    {
        return dateTo;
    }

    public String getAvailability()
    {
        return availability;
    }

    public int getTeamMemberId()
    {
        return teamMemberId;
    }

    public TeamImpl getTeam()
    {
        return team;
    }

    public TeamRole getRole()
    {
        return role;
    }
}
