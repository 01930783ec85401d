/*
 * Response body that maps each team id reported by EffectiveUserPermissions to the permission keys
 * held in that team, built once in the constructor.
 */
package com.pridedor.pgp.rest;

import com.google.common.collect.Maps;
import com.pridedor.pgp.EffectiveUserPermissions;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

public class TeamPermissionsOutputBean {
    @XmlElement
    Map<Integer, PermissionCollectionBean> teamPermissions;

    public TeamPermissionsOutputBean(EffectiveUserPermissions teamIdsWithPermission) {
        Map<Integer, PermissionCollectionBean> initial = Maps.newHashMap();
        // Each team id from getTeamIds is paired with its own getTeamPermissions set, converted to
        // keys.
        for (int teamId: teamIdsWithPermission.getTeamIds()) {
            PermissionCollectionBean teamPermissions = new PermissionCollectionBean(teamIdsWithPermission.getTeamPermissions(teamId));
            initial.put(teamId, teamPermissions);
        }
        this.teamPermissions = initial;
    }
}
