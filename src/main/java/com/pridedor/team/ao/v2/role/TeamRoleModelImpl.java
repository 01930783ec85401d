/*
 * Holds an immutable role taken from an entity row or from an API TeamRole, and orders roles by
 * name without regard to case, then by id.
 */
package com.pridedor.team.ao.v2.role;

import com.pridedor.team.api.role.TeamRole;

/**
 * A team role read from its entity, or taken from a role of the API (which has no i18n key).
 */
public class TeamRoleModelImpl implements TeamRoleModel {
    private final int id;
    private final String name;
    private final String i18nKey;
    private final boolean isDefault;

    public TeamRoleModelImpl(TeamRoleEntity entity) {
        this.id = entity.getID();
        this.name = entity.getName();
        this.i18nKey = entity.getI18nKey();
        this.isDefault = entity.isDefault();
    }

    /**
     * The i18n key is always null here, so a model built this way shows the stored name.
     */
    public TeamRoleModelImpl(TeamRole role) {
        this.id = role.getId();
        this.name = role.getName();
        this.i18nKey = null;
        this.isDefault = role.isDefault();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getI18nKey() {
        return i18nKey;
    }

    @Override
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public int compareTo(TeamRoleModel other) {
        // String.valueOf turns a null name into "null", so the comparison does not throw; "Dev"
        // and "dev" compare equal by name and are then ordered by id.
        int byName = String.valueOf(name).compareToIgnoreCase(String.valueOf(other.getName()));
        return byName != 0 ? byName : Integer.compare(id, other.getId());
    }
}
