package com.pridedor.team.api.permission;

import javax.annotation.concurrent.Immutable;

/**
 * An Immutable Object for defining team permission
 */
@Immutable
public interface TeamPermission {
  /**
   * Kind of holder a team permission is granted to: a user or a group.
   */
  enum Type {
    USER, GROUP
  }
}
