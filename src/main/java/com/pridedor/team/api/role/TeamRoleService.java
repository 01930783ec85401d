package com.pridedor.team.api.role;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;

import java.util.Collection;

/**
 * Service used for managing roles in or for a team.
 */
public interface TeamRoleService {

  /**
   * Gets a collection of all team roles.
   *
   * @return Collection of team roles.
   */
  ServiceOutcome<Collection<TeamRole>> getTeamRoles();

  /**
   * Return default team role.
   *
   * @return Default team role.
   */
  ServiceOutcome<TeamRole> getDefaultTeamRole();

  /**
   * Sets default team role.
   *
   * @param id ID of the team role to be set as default.
   * @return Team role set to be a default one.
   */
  ServiceOutcome<TeamRole> setDefaultTeamRole(int id);

  /**
   * Gets a team role for given ID.
   *
   * @param id ID of the role that is to be searched.
   * @return Team role with given ID.
   */
  ServiceOutcome<TeamRole> getTeamRole(int id);

  /**
   * Creates new team role.
   *
   * @param newRole Team role to be created.
   * @return New team role.
   */
  ServiceOutcome<TeamRole> createTeamRole(TeamRole newRole);

  /**
   * Deletes team role.
   *
   * @param id ID of team role to be deleted.
   * @return result of the deletion.
   */
  ServiceResult deleteTeamRole(int id);

  /**
   * Updates team role.
   *
   * @param newRole New data for this role.
   * @return updated role.
   */
  ServiceOutcome<TeamRole> updateTeamRole(TeamRole newRole);
}
