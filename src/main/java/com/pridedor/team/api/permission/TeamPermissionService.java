/*
 * Reads and replaces the users and groups holding a team permission, addressed by permission key
 * and team id. Reads wrap their value in a ServiceOutcome, while updates return only a
 * ServiceResult with no value. The deprecated update variants take older Jira user and group types
 * in place of the platform types.
 */
package com.pridedor.team.api.permission;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;

import java.util.Collection;

/**
 * Permission keys for Tempo Teams
 */
public interface TeamPermissionService {

  /**
   * Keys that callers can pass as permissionKey to the methods below.
   */
  String APPROVE_TIMESHEET = "tempo.timesheets.approve.timesheet";
  String BROWSE_TEAM = "tempo.teams.browse.team";

  ServiceOutcome<Collection<TeamPermission>> getTeamPermissions(int teamId);

  ServiceOutcome<TeamPermission> getTeamPermission(String permissionKey, int teamId);

  ServiceResult updateTempoGroupsTeamPermission(String permissionKey, Collection<TempoGroup> newGroups, int teamId);

  @Deprecated
  ServiceResult updateGroupsTeamPermission(String permissionKey, Collection<Group> newGroups, int teamId);

  @Deprecated
  ServiceResult updateUsersTeamPermission(String permissionKey, Collection<User> newUsers, int teamId);

  ServiceResult updateTempoUsersPermission(String permissionKey, Collection<TempoUser> newUsers, int teamId);

  ServiceResult updateUsersPermission(String permissionKey, Collection<ApplicationUser> newUsers, int teamId);
}
