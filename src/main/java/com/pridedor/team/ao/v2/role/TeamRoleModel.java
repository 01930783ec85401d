package com.pridedor.team.ao.v2.role;

/**
 * A stored team role. Roles sort by name, then by id.
 */
public interface TeamRoleModel extends Comparable<TeamRoleModel> {
    int getId();

    String getName();

    String getI18nKey();

    boolean isDefault();
}
