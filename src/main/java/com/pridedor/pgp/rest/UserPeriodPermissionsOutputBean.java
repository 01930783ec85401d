package com.pridedor.pgp.rest;

import com.google.common.collect.Lists;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.pgp.TempoPermission;
import com.pridedor.pgp.services.TeamMembership;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;

/**
 * Answer of the myPermissions POST: the requested users, and per membership of one of them the
 * permission keys the caller holds over it. Dates are ISO, "to" exclusive as in the request; an
 * open end is null.
 */
public class UserPeriodPermissionsOutputBean {
    @XmlElement
    List<String> users;

    @XmlElement
    List<PeriodPermissions> periodPermissions = Lists.newArrayList();

    public UserPeriodPermissionsOutputBean(List<String> users) {
        this.users = users;
    }

    public void addPeriodPermissions(TeamMembership membership, Set<TempoPermission> permissions) {
        periodPermissions.add(new PeriodPermissions(membership, permissions));
    }

    public static class PeriodPermissions {
        @XmlElement
        String userKey;

        @XmlElement
        int teamId;

        @XmlElement
        String from;

        @XmlElement
        String to;

        @XmlElement
        Set<String> permissions;

        PeriodPermissions(TeamMembership membership, Set<TempoPermission> permissions) {
            LocalDateRange range = membership.getDateRange();
            this.userKey = membership.getUserkey();
            this.teamId = membership.getTeamId();
            this.from = range.getStartInclusive() == null ? null : range.getStartInclusive().toString();
            this.to = range.getEndExclusive() == null ? null : range.getEndExclusive().toString();
            this.permissions = permissions.stream().map(TempoPermission::getPermissionKey).collect(Collectors.toSet());
        }
    }
}
