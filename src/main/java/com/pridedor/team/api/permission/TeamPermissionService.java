package com.pridedor.team.api.permission;

/**
 * Permission keys for Tempo Teams
 */
public interface TeamPermissionService {

  /**
   * The two keys sit in different namespaces: approval under tempo.timesheets, browsing under
   * tempo.teams.
   */
  String APPROVE_TIMESHEET = "tempo.timesheets.approve.timesheet";
  String BROWSE_TEAM = "tempo.teams.browse.team";
}
