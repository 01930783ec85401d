/*
 * Request body for the period permissions query: the user keys to report on and the range bounds
 * as raw strings, which the resource parses into dates, treating "to" as exclusive.
 */
package com.pridedor.pgp.rest;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class UserPeriodPermissionsInputBean {
    @XmlElement
    List<String> users;

    @XmlElement
    String from;

    @XmlElement
    String to;

    public UserPeriodPermissionsInputBean() {
    }

    public UserPeriodPermissionsInputBean(List<String> users, String from, String to) {
        this.users = users;
        this.from = from;
        this.to = to;
    }

    public List<String> getUsers() {
        return users;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }
}
