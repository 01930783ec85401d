package com.pridedor.team.api.role;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Optional;

/**
 * Service used for retrieving team role custom field.
 */
public interface TeamRoleCustomFieldService {
  /**
   * Gets a role custom field config for Tempo team.
   *
   * @return Role custom field.
   */
  Optional<CustomField> getTeamRoleCustomField();
}
