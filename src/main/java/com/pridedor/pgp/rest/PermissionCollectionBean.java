/*
 * Serializes a set of TempoPermission values as the set of their permission keys; keys collapse
 * into the set, so each appears once.
 */
package com.pridedor.pgp.rest;

import com.pridedor.pgp.TempoPermission;

import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;

public class PermissionCollectionBean {
    @XmlElement
    Set<String> permissions;

    public PermissionCollectionBean(Set<TempoPermission> permissions) {
        this.permissions = permissions.stream()
            .map(p -> p.getPermissionKey())
            .collect(Collectors.toSet());
    }
}
