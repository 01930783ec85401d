package com.pridedor.team.ao.v2.role;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * A team role. Roles with an i18n key show its translation instead of the stored name.
 */
@Table("TEAM_ROLE")
@Preload
public interface TeamRoleEntity extends Entity {
    /**
     * Column names used in hand-written queries; they follow the accessor names below.
     */
    enum RoleColumns {
        ID, NAME, I18N_KEY, DEFAULT
    }

    @NotNull
    String getName();

    void setName(String name);

    String getI18nKey();

    void setI18nKey(String i18nKey);

    boolean isDefault();

    void setDefault(boolean isDefault);
}
