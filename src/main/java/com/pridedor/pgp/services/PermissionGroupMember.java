/*
 * Holds a member type and key. Equality and hash use both, so a user and a group with the same key
 * are different members, and a set drops only exact duplicates.
 */
package com.pridedor.pgp.services;

import java.util.Objects;

/**
 * A member of a permission group: a user (by key) or a group (by name).
 */
public class PermissionGroupMember {
    public enum Type {
        USER, GROUP
    }

    private final Type memberType;
    private final String memberKey;

    public PermissionGroupMember(Type memberType, String memberKey) {
        this.memberType = memberType;
        this.memberKey = memberKey;
    }

    public Type getMemberType() {
        return memberType;
    }

    public String getMemberKey() {
        return memberKey;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals lets a null key compare equal to another null key.
        return o instanceof PermissionGroupMember && memberType == ((PermissionGroupMember) o).memberType
                && Objects.equals(memberKey, ((PermissionGroupMember) o).memberKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(memberType, memberKey);
    }
}
