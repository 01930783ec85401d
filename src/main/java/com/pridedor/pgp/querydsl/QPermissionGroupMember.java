/*
 * Querydsl table path for PGP_MEMBER, mirroring the member entity's columns so that member rows
 * can be queried through one shared instance. Their key, type and update time are exposed as typed
 * paths.
 */
package com.pridedor.pgp.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.pridedor.pgp.entities.PermissionGroupMemberAOEntity;

import java.util.Date;

public class QPermissionGroupMember extends EnhancedRelationalPathBase<PermissionGroupMemberAOEntity> {

    public static final QPermissionGroupMember PGP_MEMBER = new QPermissionGroupMember();

    public final StringPath KEY = createStringCol("KEY").notNull().build();

    public final StringPath TYPE = createStringCol("TYPE").notNull().build();

    public final DatePath<Date> UPDATED_AT = createDate("UPDATED_AT", Date.class);

    /**
     * This column holds the id of the PGP_GROUP row behind the entity's getPermissionGroup
     * relation, so joining it to that table's ID lists a group's members.
     */
    public final NumberPath<Integer> PERMISSION_GROUP_ID = createNumberCol("PERMISSION_GROUP_ID", Integer.class)
            .notNull()
            .build();

    private QPermissionGroupMember() {
        super(PermissionGroupMemberAOEntity.class, "PGP_MEMBER");
    }

}
