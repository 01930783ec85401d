/*
 * Assembles TeamMembership values from a persisted model, a REST bean, an existing membership or
 * chained setters, and build() then creates a TeamMembershipImpl. Dates are held as one
 * LocalDateRange, and each setter replaces only one of its bounds. Date strings go through parse,
 * which accepts an ISO date or a locale-specific short form and reports bad input as a field
 * validation error. The bean path also turns the availability text into a number.
 */
package com.pridedor.team.service.member;

import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.core.validation.FieldValidationException;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.team.ao.v2.membership.TeamMembershipModel;
import com.pridedor.team.api.member.TeamMembership;
import com.pridedor.team.api.role.TeamRole;
import com.pridedor.team.rest.v2.TeamMembershipBean;
import com.pridedor.team.service.role.TeamRoleImpl;
import com.pridedor.team.service.util.TeamsConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

public class TeamMembershipBuilder {

    private int id;
    private int teamId;
    private int teamMemberId;
    private LocalDateRange dateRange;
    private int availability;
    private TeamRole teamRole;

    private enum MembershipBound {FROM, TO}

    /**
     * Starting unbounded lets from/to or fromDate/toDate set one side while the other stays open.
     */
    public TeamMembershipBuilder() {
        this.dateRange = LocalDateRange.unbounded();
    }

    public TeamMembershipBuilder(TeamMembershipModel model, I18nResources i18nResources) {
        this.id = model.getId();
        this.teamId = model.getTeamId();
        this.teamMemberId = model.getTeamMemberId();
        this.dateRange = model.getDateRange();
        this.availability = model.getAvailability();
        this.teamRole = new TeamRoleImpl.Builder(model.getTeamRoleModel(), i18nResources).build();
    }

    public TeamMembershipBuilder(TeamMembershipBean bean, Locale locale) {
        this.id = bean.getId();
        this.teamId = bean.getTeamId();
        this.teamMemberId = bean.getTeamMemberId();
        // Here the bean's dateTo becomes an inclusive end of the range, while dateFrom is the
        // start.
        this.dateRange = LocalDateRange.withEndInclusive(parse(bean.getDateFrom(), locale, MembershipBound.FROM), parse(bean.getDateTo(), locale, MembershipBound.TO));
        // A blank availability means full availability, stored as 100.
        if (StringUtils.isBlank(bean.getAvailability())) {
            this.availability = 100;
        } else {
            try {
                this.availability = Integer.valueOf(bean.getAvailability());
            } catch (NumberFormatException e) {
                // Text that is not an int, such as "abc" or a number beyond int range, stores the
                // WRONG_AVAILABILITY_FORMAT constant instead of letting the exception escape.
                this.availability = TeamsConstants.WRONG_AVAILABILITY_FORMAT;
            }
        }
        this.teamRole = new TeamRoleImpl.Builder(bean.getRole()).build();
    }

    public TeamMembershipBuilder(TeamMembership membership) {
        this.id = membership.getId();
        this.teamId = membership.getTeamId();
        this.teamMemberId = membership.getTeamMemberId();
        this.dateRange = membership.getDateRange();
        this.availability = membership.getAvailability();
        // Copies every field, which lets getConflictingMemberships start from an existing
        // membership and change only its dates.
        this.teamRole = membership.getTeamRole();
    }

    public TeamMembershipBuilder teamMemberId(int teamMemberId) {
        this.teamMemberId = teamMemberId;
        return this;
    }

    public TeamMembershipBuilder id(int id) {
        this.id = id;
        return this;
    }

    public TeamMembershipBuilder teamId(int teamId) {
        this.teamId = teamId;
        return this;
    }

    public TeamMembershipBuilder fromDate(String fromDate, Locale locale) {
        dateRange = dateRange.withStartInclusive(parse(fromDate, locale, MembershipBound.FROM));
        return this;
    }

    public TeamMembershipBuilder toDate(String toDate, Locale locale) {
        // The parsed date becomes the exclusive end of the range, the same way to(LocalDate)
        // treats its argument.
        dateRange = dateRange.withEndExclusive(parse(toDate, locale, MembershipBound.TO));
        return this;
    }

    public TeamMembershipBuilder dateRange(LocalDateRange dateRange) {
        this.dateRange = dateRange;
        return this;
    }

    public TeamMembershipBuilder from(LocalDate fromDate) {
        dateRange = dateRange.withStartInclusive(fromDate);
        return this;
    }

    public TeamMembershipBuilder to(LocalDate toDate) {
        dateRange = dateRange.withEndExclusive(toDate);
        return this;
    }

    public TeamMembershipBuilder availability(int availability) {
        this.availability = availability;
        return this;
    }

    public TeamMembershipBuilder teamRole(TeamRole teamRole) {
        this.teamRole = teamRole;
        return this;
    }

    public TeamMembership build() {
        return new TeamMembershipImpl(id, teamId, teamMemberId, dateRange, availability, teamRole);
    }

    /**
     * Blank text gives null, which leaves that bound open. Other text is first read as an ISO date
     * by Joda's LocalDate constructor. If that rejects it, the text is read in the given locale
     * with the pattern of day, abbreviated month name and two-digit year separated by slashes. If
     * both fail, a bad-request FieldValidationException names dateFrom or dateTo according to
     * bound.
     */
    private LocalDate parse(String dateString, Locale locale, MembershipBound bound) {
        if (StringUtils.isBlank(dateString)) {
            return null;
        } else {
            try {
                return new LocalDate(dateString);
            } catch (IllegalArgumentException e) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yy", locale);
                try {
                    Date date = sdf.parse(dateString);
                    return date == null ? null : new LocalDate(date);
                } catch (ParseException pE) {
                    final String field = bound == MembershipBound.FROM ? "dateFrom" : "dateTo";
                    throw FieldValidationException.badRequest(field, "tempo-teams.error.date.invalid.format");
                }
            }
        }
    }
}
