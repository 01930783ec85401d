package com.pridedor.platform.api.security;

/**
 * A permission that a plug-in module declares for teams: its key, translated name and
 * description, and its weight. Sorted in the declaring provider's own order.
 */
@SuppressWarnings("rawtypes")
public interface ModulePermission extends Comparable {
    String getKey();

    String getName();

    String getDescription();

    int getWeight();
}
