package com.pridedor.pgp.services;

/**
 * A permission key as a permission group shows it: granted or not.
 */
public class Permission {
    private final String name;
    private final boolean permission;

    public Permission(String name, boolean permission) {
        this.name = name;
        this.permission = permission;
    }

    public String getName() {
        return name;
    }

    public boolean hasPermission() {
        return permission;
    }
}
