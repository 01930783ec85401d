/*
 * Declares the team operations, returning a ServiceOutcome where there is a value and a
 * ServiceResult where there is none. Two TeamMembership types appear: the api.member one, and the
 * rest.v2 one, written with its full name, for the per-user and per-group lists. Dates arrive as a
 * single LocalDate, a LocalDateRange, two LocalDates or, in getMembershipsForUser, strings.
 */
package com.pridedor.team.api;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.api.member.TeamMembership;
import com.pridedor.team.api.role.TeamRole;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.LocalDate;

/**
 * Teams, their members and memberships, with the caller's permissions checked.
 */
public interface TeamService {
    ServiceOutcome<Team> getTeam(int id);

    ServiceOutcome<Team> getTeamByName(String name);

    ServiceOutcome<Collection<TeamMember>> getTeamMembersByRole(LocalDateRange dateRange, int teamRoleId);

    ServiceResult setProgram(int teamId, int programId);

    ServiceResult removeProgramFromTeam(int teamId);

    /**
     * Here from and to are strings rather than dates, and the result uses the REST-layer
     * membership type.
     */
    ServiceOutcome<Collection<com.pridedor.team.rest.v2.TeamMembership>> getMembershipsForUser(TempoUser user, String from, String to);

    ServiceOutcome<Team> createTeam(Team team);

    ServiceOutcome deleteTeam(Team team);

    ServiceOutcome<Team> updateTeam(Team team);

    ServiceOutcome<Collection<TeamRole>> getTeamRoles();

    ServiceOutcome<TeamRole> getTeamRole(int roleId);

    ServiceOutcome<TeamRole> getDefaultTeamRole();

    ServiceOutcome<Collection<TeamMember>> getGroups(int teamId);

    ServiceOutcome<Collection<TeamMember>> getActiveUsers(int teamId, boolean expandGroupMembers, LocalDate date);

    ServiceOutcome<Collection<TeamMember>> getActiveUsers(Set<Integer> teamIds, boolean expandGroupMembers, LocalDate date);

    ServiceOutcome<Collection<TeamMember>> getActiveUsersInPeriod(int teamId, boolean expandGroupMembers, LocalDateRange dateRange);

    ServiceOutcome<Collection<TeamMember>> getFutureUsers(int teamId, LocalDate date);

    ServiceOutcome<Collection<TeamMember>> getAllUsers(int teamId, boolean expandGroupMembers);

    ServiceOutcome<Collection<TeamMember>> getAllUsers(Set<Integer> teamIds, boolean expandGroupMembers);

    ServiceOutcome<TeamMember> getTeamMember(int id);

    ServiceResult updateTeamMember(TeamMember member);

    ServiceOutcome<TeamMember> addTeamMember(TeamMember member);

    ServiceOutcome<TeamMember> addTeamMemberWithMembership(TempoUser user, int teamId, @Nullable LocalDate from, @Nullable LocalDate to, @Nullable Integer availability);

    ServiceResult deleteMember(int memberId);

    ServiceOutcome<Set<TeamMember>> getAllTeamMembersInPeriod(int teamId, LocalDateRange dateRange, boolean expandGroups);

    ServiceOutcome<TeamMembership> deactivateMember(int memberId);

    ServiceOutcome<Collection<TeamMembership>> getAllTeamMembershipsForMember(int memberId);

    ServiceOutcome<TeamMembership> getTeamMembership(int id);

    ServiceResult deleteTeamMembership(int membershipId);

    ServiceOutcome<Collection<com.pridedor.team.rest.v2.TeamMembership>> getMembershipsForGroup(String groupName);

    ServiceOutcome<Collection<TeamMember>> addUsersFromGroupsToTeam(int teamId, List<String> groupNames);

    ServiceOutcome<Collection<TeamMember>> addGroupsToTeam(int teamId, List<String> groupNames);

    ServiceOutcome<TeamMembership> addTeamMembership(TeamMembership teamMembership);

    ServiceOutcome<TeamMembership> updateTeamMembership(TeamMembership teamMembership);

    ServiceOutcome<TeamMembership> getActiveMembership(int memberId, LocalDate date);

    /**
     * The result has the same map shape as TeamAOService.getUserMembershipsForUserInPeriod, but it
     * holds API memberships and takes two LocalDates instead of a range.
     */
    ServiceOutcome<Map<Integer, Collection<TeamMembership>>> getMembershipsForUserInPeriod(TempoUser user, LocalDate from, LocalDate to);

    /**
     * Returns a plain collection rather than an outcome, so it reports no errors through a
     * ServiceOutcome.
     */
    Collection<TeamMembership> getConflictingMemberships(Collection<TeamMembership> teamMemberships, Collection<TeamMembership> otherMemberships);
}
