/*
 * Request body for the permission queries: a list of permission keys and an optional date
 * attribute. The no-argument constructor starts with an empty list rather than null.
 */
package com.pridedor.pgp.rest;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class PermissionListInputBean {
    @XmlElement
    List<String> permissions;

    @XmlAttribute
    String date;

    public PermissionListInputBean() {
        permissions = Lists.newArrayList();
    }

    public PermissionListInputBean(List<String> permissions, String date) {
        this.permissions = permissions;
        this.date = date;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public String getDate() {
        return date;
    }
}
