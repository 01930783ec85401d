/*
 * Holds a permission group ready for display. It stores the collections passed in as they are, so
 * later changes to them by their owner show through the getters.
 */
package com.pridedor.pgp.services;

import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;

import java.util.Collection;
import java.util.List;

/**
 * A stored permission group as it is shown: every permission key with its granted flag, and the
 * users and groups resolved.
 */
public class DisplayPermissionGroup {
    private final int id;
    private final String name;
    private final Collection<Permission> permissions;
    private final List<TempoUser> users;
    private final List<TempoGroup> groups;

    public DisplayPermissionGroup(int id, String name, Collection<Permission> permissions, List<TempoUser> users, List<TempoGroup> groups) {
        this.id = id;
        this.name = name;
        this.permissions = permissions;
        this.users = users;
        this.groups = groups;
    }

    /**
     * The int id is boxed, so this Integer is never null, unlike PermissionGroup's optional id.
     */
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Collection<Permission> getPermissions() {
        return permissions;
    }

    public List<TempoUser> getUsers() {
        return users;
    }

    public List<TempoGroup> getGroups() {
        return groups;
    }
}
