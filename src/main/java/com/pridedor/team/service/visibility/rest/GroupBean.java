/*
 * Serializes a group as a single name attribute copied from a TempoGroup. The no-arg constructor
 * lets the binding framework create an empty instance.
 */
package com.pridedor.team.service.visibility.rest;

import com.pridedor.platform.api.user.TempoGroup;

import javax.xml.bind.annotation.XmlAttribute;

public class GroupBean {

    @XmlAttribute
    private String name;

    public GroupBean() {
    }

    public GroupBean(TempoGroup group) {
        this.name = group.getName();
    }

    public String getName() {
        return name;
    }
}
