/*
 * Active Objects entity that ties a permission group to a team under a permission key, stored in
 * PGP_PERMISSION with a last-update time. Every column is required, and the team reference is
 * indexed.
 */
package com.pridedor.pgp.entities;

import com.pridedor.team.ao.TeamEntity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("PGP_PERMISSION")
@Preload
public interface PermissionGroupPermissionAOEntity extends Entity {

    @NotNull
    @Indexed
    TeamEntity getTeam();

    void setTeam(TeamEntity team);

    @NotNull
    String getKey();

    void setKey(String key);

    @NotNull
    Date getUpdatedAt();

    void setUpdatedAt(Date updatedAt);

    @NotNull
    PermissionGroupAOEntity getPermissionGroup();

    void setPermissionGroup(PermissionGroupAOEntity permissionGroup);
}
