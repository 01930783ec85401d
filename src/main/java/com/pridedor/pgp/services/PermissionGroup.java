/*
 * A permission group built only through its Builder, which starts from defaults or from an
 * existing group and is changed by its with methods before build. The group keeps the member and
 * permission collections the builder held. It derives user keys, group names and team ids from
 * them on each call.
 */
package com.pridedor.pgp.services;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A named set of users and groups that holds permission keys in teams. A group that is not
 * editable (a default group) keeps its name and members.
 */
public class PermissionGroup {
    /**
     * Null for a group not yet stored; getId wraps it in an Optional.
     */
    private final Integer id;
    private final String name;
    private final boolean editable;
    private final Collection<PermissionGroupMember> members;
    private final Collection<PermissionGroupPermission> grantedPermissions;

    private PermissionGroup(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.editable = builder.editable;
        this.members = builder.members;
        this.grantedPermissions = builder.permissions;
    }

    public Optional<Integer> getId() {
        return Optional.ofNullable(id);
    }

    public String getName() {
        return name;
    }

    public boolean isEditable() {
        return editable;
    }

    public Collection<PermissionGroupMember> getMembers() {
        return members;
    }

    public Collection<PermissionGroupPermission> getGrantedPermissions() {
        return grantedPermissions;
    }

    public Set<String> getUserKeys() {
        return memberKeys(PermissionGroupMember.Type.USER);
    }

    public Set<String> getGroupNames() {
        return memberKeys(PermissionGroupMember.Type.GROUP);
    }

    /**
     * Only teams where the group grants at least one key appear, each once.
     */
    public Set<Integer> getTeamIds() {
        return grantedPermissions.stream().map(PermissionGroupPermission::getTeamId).collect(Collectors.toSet());
    }

    private Set<String> memberKeys(PermissionGroupMember.Type type) {
        // Members are filtered by type, so a user key and a group name that happen to be equal are
        // kept apart.
        return members.stream().filter(m -> m.getMemberType() == type).map(PermissionGroupMember::getMemberKey).collect(Collectors.toSet());
    }

    public static class Builder {
        private Integer id;
        private String name;
        /**
         * New groups are editable and have no members or permissions unless these are set.
         */
        private boolean editable = true;
        private Collection<PermissionGroupMember> members = Collections.emptySet();
        private Collection<PermissionGroupPermission> permissions = Collections.emptySet();

        public Builder() {
        }

        /**
         * Copies the references, not the collections, so the builder starts from the same member
         * and permission collections; the with methods replace them rather than change them.
         */
        public Builder(PermissionGroup group) {
            this.id = group.id;
            this.name = group.name;
            this.editable = group.editable;
            this.members = group.members;
            this.permissions = group.grantedPermissions;
        }

        public Builder withId(Integer id) {
            this.id = id;
            return this;
        }

        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withEditable(boolean editable) {
            this.editable = editable;
            return this;
        }

        public Builder withMembers(Collection<PermissionGroupMember> members) {
            this.members = members;
            return this;
        }

        public Builder withPermissions(Collection<PermissionGroupPermission> permissions) {
            this.permissions = permissions;
            return this;
        }

        /**
         * Replaces all permissions, including those in other teams, with the keys in this one
         * team: keys a and b in team 3 give the two permissions (a, 3) and (b, 3).
         */
        public Builder withTeamPermissionKeys(int teamId, Set<String> keys) {
            return withPermissions(keys.stream().map(key -> new PermissionGroupPermission(key, teamId)).collect(Collectors.toSet()));
        }

        public Builder withUsers(Set<String> userKeys) {
            return withMembersOfType(PermissionGroupMember.Type.USER, userKeys);
        }

        public Builder withGroups(Set<String> groupNames) {
            return withMembersOfType(PermissionGroupMember.Type.GROUP, groupNames);
        }

        /**
         * Replaces the members of the type, keeping those of the other type.
         */
        private Builder withMembersOfType(PermissionGroupMember.Type type, Set<String> keys) {
            // Starts from the members of the other type, then adds one member per key; duplicates
            // collapse because members compare by type and key.
            Set<PermissionGroupMember> result = members.stream().filter(m -> m.getMemberType() != type).collect(Collectors.toSet());
            keys.forEach(key -> result.add(new PermissionGroupMember(type, key)));
            return withMembers(result);
        }

        public PermissionGroup build() {
            return new PermissionGroup(this);
        }
    }
}
