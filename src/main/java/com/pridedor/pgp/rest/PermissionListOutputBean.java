/*
 * Response body that maps each requested permission key to the member keys it covers; the
 * no-argument constructor leaves the map null.
 */
package com.pridedor.pgp.rest;

import java.util.Collection;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

public class PermissionListOutputBean {
    @XmlElement
    Map<String, Collection<String>> permissions;

    public PermissionListOutputBean(Map<String, Collection<String>> permissions) {
        this.permissions = permissions;
    }

    public PermissionListOutputBean() {
    }

    public Map<String, Collection<String>> getPermissions() {
        return permissions;
    }
}
