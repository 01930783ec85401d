package com.pridedor.platform.api.security;

/**
 * A permission that a module declares: key, display name and description, and a weight that
 * orders it among the others.
 */
public interface ModulePermission extends Comparable {
    String getKey();

    String getName();

    String getDescription();

    int getWeight();
}
