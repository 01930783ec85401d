/*
 * Serializable "membership" view of a team membership, built from a domain membership, from
 * another bean, or through setters. Dates appear twice: once in a locale-dependent display form
 * and once in yyyy-MM-dd form. The yyyy-MM-dd form also drives the natural ordering used to sort
 * memberships by start date. One day is taken off the domain end date before either form is
 * produced.
 */
package com.pridedor.team.rest.v2;

import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.team.rest.v1.TeamBean;
import com.pridedor.team.service.role.TeamRoleImpl;

import java.text.SimpleDateFormat;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.joda.time.LocalDate;

@XmlRootElement(name = "membership")
public class TeamMembershipBean implements Comparable<TeamMembershipBean> {
    @XmlAttribute
    private int id;

    @XmlAttribute
    private TeamRoleBean role;

    @XmlAttribute
    private String dateFrom;

    @XmlAttribute
    private String dateTo;

    /**
     * Still filled by the constructors alongside dateFrom, and only these yyyy-MM-dd fields take
     * part in compareTo.
     */
    @Deprecated
    @XmlAttribute
    private String dateFromANSI;

    @Deprecated
    @XmlAttribute
    private String dateToANSI;

    @XmlAttribute
    private String availability;

    @XmlAttribute
    private int teamMemberId;

    @XmlAttribute
    private int teamId;

    @XmlAttribute
    private String status;

    @XmlAttribute
    private TeamBean team;

    public TeamMembershipBean() {
    }

    /**
     * Copies every field except status and team, so those two are null on the copy.
     */
    public TeamMembershipBean(TeamMembershipBean bean) {
        this.id = bean.getId();
        this.teamId = bean.getTeamId();
        this.teamMemberId = bean.getTeamMemberId();
        this.role = bean.getRole();
        this.dateFrom = bean.getDateFrom();
        this.dateTo = bean.getDateTo();
        this.dateFromANSI = bean.getDateFromANSI();
        this.dateToANSI = bean.getDateToANSI();
        this.availability = bean.getAvailability();
    }

    public TeamMembershipBean(com.pridedor.team.api.member.TeamMembership membership, I18nResources i18nResources) {
        this.id = membership.getId();
        this.teamId = membership.getTeamId();
        this.teamMemberId = membership.getTeamMemberId();
        this.role = new TeamRoleBean(membership.getTeamRole());
        this.dateFrom = format(membership.getFromDate(), i18nResources);
        this.dateFromANSI = formatANSI(membership.getFromDate());

        // One day is subtracted before formatting, so a domain end of 2013-12-05 gives dateToANSI
        // "2013-12-04" and, in an English locale, dateTo "04/Dec/13"; a null end gives empty
        // strings for both.
        LocalDate toDate = membership.getToDate() == null ? null : membership.getToDate().minusDays(1);
        this.dateTo = format(toDate, i18nResources);
        this.dateToANSI = formatANSI(toDate);
        this.availability = String.valueOf(membership.getAvailability());
    }

    /**
     * Same as the two-argument form, plus the team bean for responses that embed the team.
     */
    public TeamMembershipBean(com.pridedor.team.api.member.TeamMembership membership, I18nResources i18nResources, TeamBean teamBean) {
        this(membership, i18nResources);
        this.team = teamBean;
    }

    /**
     * Only the id is set; the ANSI dates stay null, which sorts first in compareTo.
     */
    public TeamMembershipBean(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTeamId() {
        return teamId;
    }

    public void setTeamId(int teamId) {
        this.teamId = teamId;
    }

    public TeamRoleBean getRole() {
        return role;
    }

    public void setRole(TeamRoleBean role) {
        this.role = role;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public String getDateFromANSI() {
        return dateFromANSI;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public String getDateToANSI() {
        return dateToANSI;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }

    public int getTeamMemberId() {
        return teamMemberId;
    }

    public void setTeamMemberId(int teamMemberId) {
        this.teamMemberId = teamMemberId;
    }

    private String format(LocalDate date, I18nResources i18nResources) {
        // Returns an empty string when there is no date; the pattern gives a two-digit year and a
        // month abbreviation in the i18n locale.
        if (date == null) return "";
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yy", i18nResources.getLocale());
        return sdf.format(date.toDate());
    }

    private String formatANSI(LocalDate date) {
        // Returns "" rather than null, so beans built from a domain membership never take
        // compareTo's null branch; "" still sorts before any real date because it is a prefix of
        // every string.
        if (date == null)
            return "";

        return date.toString("yyyy-MM-dd");
    }

    /**
     * A null dateFromANSI sorts first. Otherwise the yyyy-MM-dd dates are compared, so "2013-01-10"
     * sorts before "2013-12-04".
     */
    @Override
    public int compareTo(TeamMembershipBean o) {
        if (this.getDateFromANSI() == null) {
            return o.getDateFromANSI() == null ? 0 : -1;
        } else if (o.getDateFromANSI() == null) {
            return 1;
        }
        return this.getDateFromANSI().compareTo(o.getDateFromANSI());
    }

    public static final TeamMembershipBean DOC_EXAMPLE;
    static {
        // Documentation sample that sets only the role, display dates, availability and team id;
        // id and member id stay 0, and the ANSI dates and status stay null.
        TeamRoleBean teamRole = new TeamRoleBean(new TeamRoleImpl(3, null, false));

        TeamMembershipBean teamMembership = new TeamMembershipBean();
        teamMembership.role = teamRole;
        teamMembership.dateFrom = "04/Jan/2013";
        teamMembership.dateTo = "04/Dec/2013";
        teamMembership.availability = "100";
        teamMembership.teamId = 2;

        DOC_EXAMPLE = teamMembership;
    }
}
