/*
 * Assembles a TeamPermissionImpl from an existing team permission, from a module permission plus a
 * team and its members, or from setter calls alone. Setters return the builder for chaining and
 * overwrite whatever a constructor copied in, so a copied permission can be altered before build.
 */
package com.pridedor.team.service.permission;

import com.pridedor.platform.api.security.ModulePermission;
import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.permission.TeamPermission;

import java.util.Collection;

public class TeamPermissionBuilder {
    private int teamId;
    private String key;
    private String name;
    private String description;
    private int weight;
    private Collection<TempoGroup> groups;
    private Collection<TempoUser> users;

    public TeamPermissionBuilder(){}

    /**
     * Takes every value from the given permission, keeping the user and group collections its
     * getters return as the same objects rather than copying them.
     */
    public TeamPermissionBuilder(TeamPermission permission){
        this.key = permission.getKey();
        this.teamId = permission.getTeamId();
        this.name = permission.getName();
        this.description = permission.getDescription();
        this.weight = permission.getWeight();
        this.users = permission.getTempoUsers();
        this.groups = permission.getTempoGroups();
    }

    /**
     * Key, name, description and weight come from the module permission; the team id, groups and
     * users come from the caller.
     */
    public TeamPermissionBuilder(ModulePermission permission, int teamId, Collection<TempoGroup> groups, Collection<TempoUser> users){
        this.key = permission.getKey();
        this.name = permission.getName();
        this.description = permission.getDescription();
        this.weight = permission.getWeight();
        this.teamId = teamId;
        this.users = users;
        this.groups = groups;
    }

    public TeamPermissionBuilder teamId(int teamId){
        this.teamId = teamId;
        return this;
    }

    public TeamPermissionBuilder key(String key){
        this.key = key;
        return this;
    }

    public TeamPermissionBuilder name(String name){
        this.name = name;
        return this;
    }

    public TeamPermissionBuilder description(String description){
        this.description = description;
        return this;
    }

    public TeamPermissionBuilder weight(int weight){
        this.weight = weight;
        return this;
    }

    public TeamPermissionBuilder users(Collection<TempoUser> users) {
        this.users = users;
        return this;
    }

    public TeamPermissionBuilder groups(Collection<TempoGroup> groups) {
        this.groups = groups;
        return this;
    }

    /**
     * Unset values arrive as 0 for team id and weight and null for everything else; the
     * collections are passed on as held, not copied.
     */
    public TeamPermission build(){
        return new TeamPermissionImpl(teamId, key, name, description, weight, groups, users);
    }
}
