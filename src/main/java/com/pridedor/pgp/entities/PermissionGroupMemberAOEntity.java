/*
 * Active Objects entity for one member row of a permission group in PGP_MEMBER, holding a key, a
 * type string and a last-update time. The key is indexed for lookups, and every column is
 * required.
 */
package com.pridedor.pgp.entities;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("PGP_MEMBER")
@Preload
public interface PermissionGroupMemberAOEntity extends Entity {

    @NotNull
    @Indexed
    String getKey();

    void setKey(String key);

    @NotNull
    String getType();

    void setType(String type);

    @NotNull
    Date getUpdatedAt();

    void setUpdatedAt(Date updatedAt);

    @NotNull
    PermissionGroupAOEntity getPermissionGroup();

    void setPermissionGroup(PermissionGroupAOEntity permissionGroup);
}
