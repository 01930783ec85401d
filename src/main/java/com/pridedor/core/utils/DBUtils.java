package com.pridedor.core.utils;

import com.atlassian.activeobjects.external.ActiveObjects;

import net.java.ao.RawEntity;

/**
 * Database helpers over ActiveObjects.
 */
public final class DBUtils {
    private DBUtils() {
    }

    /**
     * Deletes every row of the entity's table.
     */
    public static <K> void deleteAllFromAOTable(ActiveObjects ao, Class<? extends RawEntity<K>> entityType) {
        ao.deleteWithSQL(entityType, "ID > ?", 0);
    }
}
