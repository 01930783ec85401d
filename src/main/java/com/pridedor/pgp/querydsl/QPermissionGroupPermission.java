/*
 * Querydsl table path for PGP_PERMISSION, exposing the columns of the entity that ties a
 * permission group to a team under a permission key. One shared instance serves all queries, and
 * key, date and both reference ids are typed paths.
 */
package com.pridedor.pgp.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.pridedor.pgp.entities.PermissionGroupPermissionAOEntity;

import java.util.Date;

public class QPermissionGroupPermission extends EnhancedRelationalPathBase<PermissionGroupPermissionAOEntity> {

    public static final QPermissionGroupPermission PGP_PERMISSION = new QPermissionGroupPermission();

    public final StringPath KEY = createStringCol("KEY").notNull().build();

    public final DatePath<Date> UPDATED_AT = createDate("UPDATED_AT", Date.class);

    /**
     * TEAM_ID and PERMISSION_GROUP_ID hold the ids of the referenced team and group rows, so a
     * group's team permissions are found by joining on the group's ID.
     */
    public final NumberPath<Integer> TEAM_ID = createNumberCol("TEAM_ID", Integer.class).notNull().build();

    public final NumberPath<Integer> PERMISSION_GROUP_ID = createNumberCol("PERMISSION_GROUP_ID", Integer.class).notNull().build();

    private QPermissionGroupPermission() {
        super(PermissionGroupPermissionAOEntity.class, "PGP_PERMISSION");
    }

}
