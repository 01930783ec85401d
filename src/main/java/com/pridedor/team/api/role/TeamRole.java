package com.pridedor.team.api.role;

/**
 * An object representing role in or for the team.
 */
public interface TeamRole {

  /**
   * ID of this role.
   * @return ID of this role
   */
  int getId();

  /**
   * Name of this role.
   * @return Name of this role
   */
  String getName();

  /**
   * True if this is a default role.
   * @return true if this is a default role
   */
  boolean isDefault();
}
