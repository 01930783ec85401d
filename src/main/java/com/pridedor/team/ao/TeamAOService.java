/*
 * Declares the storage operations for teams, members, memberships, roles and links, and hands out
 * model objects (TeamModel, TeamMemberModel, TeamMembershipModel, TeamRoleModel) plus link and
 * membership API types. No method returns an ActiveObjects entity: raw membership rows reach
 * callers only through doWithAllTeamMemberships, which passes them to a TeamMembershipOperation.
 * Many lookups come in a single-team form and a set-of-ids form, and the set-of-ids form returns a
 * TeamsMembers instead of a list. Queries that take a day ask about that day only; the period
 * forms take a LocalDateRange with an inclusive start and an exclusive end.
 */
package com.pridedor.team.ao;

import com.google.common.collect.Multimap;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.ao.v2.member.TeamMemberModel;
import com.pridedor.team.ao.v2.member.TeamsMembers;
import com.pridedor.team.ao.v2.membership.TeamMembershipModel;
import com.pridedor.team.ao.v2.role.TeamRoleModel;
import com.pridedor.team.api.indexing.UsersMembershipDocs;
import com.pridedor.team.api.link.TeamLink;
import com.pridedor.team.api.member.MemberPeriod;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.rest.v2.TeamMembership;
import com.pridedor.team.service.link.TeamLinkImpl;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joda.time.LocalDate;

/**
 * Storage of teams, members, memberships, roles and links in the plug-in's ActiveObjects tables.
 */
public interface TeamAOService {
    List<TeamModel> getTeams();

    TeamModel getTeam(int teamId);

    List<TeamModel> getTeams(Collection<Integer> ids);

    TeamModel getByName(String name);

    Collection<TeamModel> getPublicTeams();

    TeamModel addTeam(TeamModel model);

    TeamModel updateTeam(TeamModel model);

    void deleteMember(int memberId);

    void deleteTeam(int id);

    Set<TeamRoleModel> getTeamRoles();

    TeamRoleModel getTeamRole(int roleId);

    TeamRoleModel getTeamRole(String name);

    /**
     * The result is a Set of TeamModel, whose equality uses only the id, so a team that matches on
     * several criteria is listed at most once.
     */
    Set<TeamModel> getAllTeamsForSearch(Map<String, Collection<String>> memberMap, String[] teamLeads, Collection<Integer> programIds, String search);

    List<TeamMemberModel> getActiveTeamMembers(int teamId, LocalDate date);

    List<TeamMemberModel> getActiveTeamMembers(int teamId, TeamMember.Type type, LocalDate localDate);

    /**
     * One call covers several teams, and the members come back in a TeamsMembers rather than a
     * list per team.
     */
    TeamsMembers getActiveTeamMembers(Set<Integer> teamIds, TeamMember.Type type, LocalDate localDate);

    List<TeamMemberModel> getFutureTeamMembers(int teamId, LocalDate localDate);

    Collection<TeamMemberModel> getAllTeamMembers(int teamId, TeamMember.Type type);

    TeamsMembers getAllTeamMembers(Set<Integer> teamIds, TeamMember.Type type);

    TeamMemberModel getTeamMember(int memberId);

    /**
     * Key, type and team are matched together because a member key is read as a user or as a group
     * according to its TeamMember.Type, which TeamMembershipMapper checks against GROUP.
     */
    TeamMemberModel getTeamMemberByKey(String memberKey, TeamMember.Type type, int teamId);

    TeamMemberModel addTeamMember(TeamMemberModel model);

    TeamMemberModel updateTeamMember(TeamMemberModel model);

    TeamMembershipModel deactivateMember(int memberId);

    List<TeamMembershipModel> getTeamMembershipsForMember(int memberId);

    TeamMembershipModel getTeamMembership(int id);

    Collection<TeamMembershipModel> getMembershipsForMemberInPeriod(int teamMemberId, LocalDateRange dateRange);

    /**
     * An open start is a null from date, the case that TeamMembershipModel's ordering puts first.
     */
    TeamMembershipModel getActiveMembership(int teamMemberId, LocalDate date);

    TeamMembershipModel getOpenStartDateMembership(int teamMemberId);

    TeamMembershipModel addTeamMembership(TeamMembershipModel model);

    TeamMembershipModel updateTeamMembership(TeamMembershipModel model);

    void deleteTeamMembership(int membershipId);

    Collection<TeamModel> getUserTeams(String userKey, Collection<String> userGroups);

    Collection<TeamModel> getTeamsWhereMemberThroughGroup(Collection<String> userGroups);

    Collection<TeamModel> getTeamsWhereUserIsLead(String userKey);

    boolean isUserInTeams(String userKey, Collection<String> userGroups, Set<Integer> teamIds);

    boolean isUserInTeam(String userKey, Collection<String> userGroups, int teamId);

    boolean isUserInTeamAtSomePoint(String userKey, Collection<String> userGroups, int teamId);

    Collection<TeamMemberModel> getAllTeamMembersForPeriod(int teamId, LocalDateRange dateRange);

    Collection<TeamMemberModel> getAllTeamMembersForPeriod(int teamId, LocalDateRange dateRange, TeamMember.Type type);

    /**
     * Unlike getUserMembershipsForUser, which returns REST-layer TeamMembership objects, this
     * method returns stored models grouped in a map under Integer keys.
     */
    Map<Integer, Set<TeamMembershipModel>> getUserMembershipsForUserInPeriod(String userKey, LocalDateRange dateRange);

    Collection<TeamMembership> getUserMembershipsForUser(String key, LocalDateRange dateRange);

    Collection<TeamMembership> getAllMembershipsForGroup(String groupName);

    Collection<TeamMembership> getAllMembershipsForTeam(int teamId);

    /**
     * The operation is called once for each visited membership entity, and every call receives the
     * same membershipDocs instance.
     */
    void doWithAllTeamMemberships(UsersMembershipDocs membershipDocs, TeamMembershipOperation teamMembershipOperation);

    /**
     * Keyed by member, so one member can carry several memberships that fall within the range.
     */
    Multimap<TeamMemberModel, TeamMembershipModel> getMemberships(int teamId, LocalDateRange dateRange);

    boolean setProgram(int teamId, int programId);

    TeamRoleModel getDefaultTeamRole();

    TeamRoleModel setDefaultTeamRole(int roleId);

    /**
     * The name is required but the key may be null, which is also how TeamRoleModelImpl builds
     * roles that come from the API.
     */
    TeamRoleModel createTeamRole(@Nonnull String name, @Nullable String key);

    TeamRoleModel updateTeamRole(int roleId, @Nonnull String name);

    boolean deleteTeamRole(int roleId);

    TeamLink addLink(int teamId, TeamLink link);

    List<TeamLink> getLinks(int teamId, boolean isAgileEnabled);

    List<TeamLink> getLinks(TeamModel teamModel, boolean isAgileEnabled);

    List<TeamLink> getLinks(int teamId);

    List<TeamLink> getLinksByScope(long scopeId, TeamLink.Type scopeType);

    Collection<TeamMemberModel> getTeamMembersByRole(LocalDateRange dateRange, int teamRoleId);

    List<TeamModel> getTeamsByLinkScope(long scopeId, TeamLink.Type scopeType);

    List<TeamModel> getTeamsByLinkScope(Collection<Long> scopeIds, TeamLink.Type scopeType);

    TeamLinkImpl removeLink(int teamId, int linkId);

    void deleteLinks(long scopeId, TeamLink.Type scopeType);

    List<Long> getLinkedScopes(TeamLink.Type scopeType);

    TeamLinkImpl getLink(int linkId);

    boolean doesTeamNameExist(String name);

    boolean doesTeamNameExistOnAnotherTeam(String name, int teamId);

    Collection<String> getUsersAssociatedWithTeams();

    /**
     * Team ids come as Long here, unlike the int ids used elsewhere; each MemberPeriod pairs a
     * member key with a date range and a group flag, as TeamMembershipMapper builds them.
     */
    List<MemberPeriod> getTeamMemberPeriods(Collection<Long> teamIds);
}
