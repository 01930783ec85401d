package com.pridedor.team.api.permission;

import com.pridedor.platform.api.security.ModulePermission;

import java.util.List;

/**
 * Interface for all permissions for the Tempo Team plugin.
 */
public interface TeamModulePermissionProvider {

  /**
   * Return all module permissions for the Tempo Team plugin.
   */
  List<ModulePermission> getTeamPermissions();
}
