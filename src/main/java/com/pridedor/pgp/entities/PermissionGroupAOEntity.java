/*
 * Active Objects entity for a named permission group in PGP_GROUP, with a unique, required name
 * and an editable flag. Member and team-permission rows point back to it through their
 * getPermissionGroup relation.
 */
package com.pridedor.pgp.entities;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Table("PGP_GROUP")
@Preload
public interface PermissionGroupAOEntity extends Entity {

    @NotNull
    @Unique
    String getName();

    void setName(String name);

    @NotNull
    boolean isEditable();

    void setEditable(boolean editable);

    @OneToMany(reverse = "getPermissionGroup")
    PermissionGroupMemberAOEntity[] getPermissionGroupMembers();

    @OneToMany(reverse = "getPermissionGroup")
    PermissionGroupPermissionAOEntity[] getPermissionGroupPermissions();

    /**
     * The query classes read NAME and EDITABLE from here via name(), so these must match the
     * columns.
     */
    enum Columns {
        ID,
        NAME,
        EDITABLE,
    }
}
