/*
 * Contract for one dated membership of a team member in a team. It carries a role, an availability
 * figure and a natural ordering through Comparable. It also checks for conflicts against one other
 * membership or against a collection of them.
 */
package com.pridedor.team.api.member;

import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.team.api.role.TeamRole;

import java.util.Collection;

import org.joda.time.LocalDate;

public interface TeamMembership extends Comparable<TeamMembership>
{

    int getId();

    int getTeamMemberId();

    int getTeamId();

    TeamRole getTeamRole();

    LocalDateRange getDateRange();

    LocalDate getFromDate();

    LocalDate getToDate();

    int getAvailability();

    boolean isConflictingWith( TeamMembership other );

    Collection<TeamMembership> getConflictingMemberships( Collection<TeamMembership> others );
}
