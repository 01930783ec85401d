/*
 * Maps the TEAM_PERMISSION table for ActiveObjects. Each row grants one permission key to one user
 * or group member in one team, and rows are preloaded.
 */
package com.pridedor.team.ao.v2.permission;

import com.pridedor.team.ao.TeamEntity;
import com.pridedor.team.api.permission.TeamPermission;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("TEAM_PERMISSION")
@Preload
public interface TeamPermissionEntity extends Entity {

    /**
     * These names are used as raw column names in the service's queries and DBParams, so they must
     * match the generated columns; TEAM_ID backs the team relation.
     */
    enum PermissionColumn {
        ID,
        TEAM_ID,
        PERMISSION_KEY,
        PERMISSION_TYPE,
        MEMBER_KEY
    }

    @NotNull
    void setTeam(TeamEntity teamEntity);

    TeamEntity getTeam();

    @NotNull
    String getPermissionKey();

    void setPermissionKey(String permissionKey);

    @NotNull
    void setPermissionType(TeamPermission.Type permissionType);

    TeamPermission.Type getPermissionType();

    /**
     * Indexed because lookups by member key filter on this column.
     */
    @NotNull
    @Indexed
    String getMemberKey();

    void setMemberKey(String memberKey);
}
