/*
 * JSON form of a permission group, used both ways. asPermissionGroup turns a request body into a
 * PermissionGroup for one team. Builder.from turns a DisplayPermissionGroup into a response bean
 * with avatar URLs. Permissions travel as a map from name to a granted flag, and users and groups
 * travel as bean lists.
 */
package com.pridedor.pgp.rest;

import com.google.common.collect.Maps;
import com.pridedor.pgp.services.DisplayPermissionGroup;
import com.pridedor.pgp.services.Permission;
import com.pridedor.pgp.services.PermissionGroup;
import com.pridedor.platform.api.user.UserAvatarService;
import com.pridedor.team.service.visibility.rest.GroupBean;
import com.pridedor.team.service.visibility.rest.UserBean;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;

public class TeamPermissionGroupBean {
    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "id")
    private Integer id;

    @XmlElement(name = "permissions")
    private Map<String, Boolean> permissions;

    @XmlElement(name = "users")
    private List<UserBean> users;

    @XmlElement(name = "groups")
    private List<GroupBean> groups;

    /**
     * Private, so filled instances come only from the Builder; the public no-argument constructor
     * leaves every field null.
     */
    private TeamPermissionGroupBean(String name, Integer id, Map<String, Boolean> permissions, List<UserBean> users, List<GroupBean> groups) {
        this.name = name;
        this.id = id;
        this.permissions = permissions;
        this.users = users;
        this.groups = groups;
    }

    public TeamPermissionGroupBean() {
    }

    public String getName() {
        return name;
    }

    public Integer getId() {
        return id;
    }

    public Map<String, Boolean> getPermissions() {
        return permissions;
    }

    public List<UserBean> getUsers() {
        return users;
    }

    public List<GroupBean> getGroups() {
        return groups;
    }

    /**
     * Null fields leave the builder untouched, and names are trimmed. Only permissions mapped to
     * TRUE survive, so {"a": true, "b": false, "c": null} becomes the key set {"a"} for teamId.
     * Users reduce to their keys and groups to their names, with duplicates dropped by the sets.
     */
    public PermissionGroup asPermissionGroup(Integer teamId) {
        PermissionGroup.Builder builder = new PermissionGroup.Builder();
        if (id != null)
            builder.withId(id);
        if (name != null)
            builder.withName(name.trim());
        if (permissions != null) {
            builder.withTeamPermissionKeys(teamId, permissions.entrySet().stream()
                .filter(entry -> Boolean.TRUE.equals(entry.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet())
            );
        }
        if (users != null)
            builder.withUsers(users.stream().map(UserBean::getKey).collect(Collectors.toSet()));
        if (groups != null)
            builder.withGroups(groups.stream().map(GroupBean::getName).collect(Collectors.toSet()));
        return builder.build();
    }

    public static class Builder {
        private final UserAvatarService userAvatarService;
        private String name;
        private Integer id;
        private Map<String, Boolean> permissions;
        private List<UserBean> users;
        private List<GroupBean> groups;

        /**
         * The avatar service is used only by from, to give each user bean its avatar URLs.
         */
        public Builder(UserAvatarService userAvatarService) {
            this.userAvatarService = userAvatarService;
        }

        public TeamPermissionGroupBean build() {
            return new TeamPermissionGroupBean(name, id, permissions, users, groups);
        }


        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder id(Integer id) {
            this.id = id;
            return this;
        }

        /**
         * Replaces any map set earlier; if two permissions share a name, the later one's flag
         * wins.
         */
        public Builder permissions(Collection<Permission> permissions) {
            this.permissions = Maps.newHashMap();
            permissions.forEach(permission -> {
                this.permissions.put(permission.getName(), permission.hasPermission());
            });
            return this;
        }

        public Builder users(List<UserBean> users) {
            this.users = users;
            return this;
        }

        public Builder groups(List<GroupBean> groups) {
            this.groups = groups;
            return this;
        }

        /**
         * Sets every field from the group and makes one avatar lookup per user; name is set before
         * id in effect only by call order, which does not matter here.
         */
        public Builder from(DisplayPermissionGroup permissionGroup) {
            return id(permissionGroup.getId())
                .name(permissionGroup.getName())
                .users(permissionGroup.getUsers().stream()
                        .map(user -> new UserBean(user, userAvatarService.getAvatarURLs(user)))
                        .collect(Collectors.toList()))
                .groups(permissionGroup.getGroups().stream()
                        .map(GroupBean::new)
                        .collect(Collectors.toList()))
                .permissions(permissionGroup.getPermissions());
        }
    }
}
