/*
 * Querydsl table path for PGP_GROUP, used to build SQL against the permission-group table through
 * one shared instance. NAME and EDITABLE take their names from the entity's Columns enum, while ID
 * is spelled out.
 */
package com.pridedor.pgp.querydsl;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;
import com.pridedor.pgp.entities.PermissionGroupAOEntity;

public class QPermissionGroup extends EnhancedRelationalPathBase<PermissionGroupAOEntity> {

    /**
     * The private constructor makes this the only instance, and queries reference its fields.
     */
    public static final QPermissionGroup PGP_GROUP = new QPermissionGroup();

    public final NumberPath<Integer> ID = createNumberCol("ID", Integer.class).asPrimaryKey().build();

    public final StringPath NAME = createStringCol(PermissionGroupAOEntity.Columns.NAME.name()).notNull().build();

    public final BooleanPath EDITABLE = createBoolean(PermissionGroupAOEntity.Columns.EDITABLE.name());

    private QPermissionGroup() {
        super(PermissionGroupAOEntity.class, "PGP_GROUP");
    }
}
