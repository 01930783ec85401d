/*
 * Holds one permission of a team: key, name, description, weight and the Tempo groups and users it
 * applies to. The Tempo getters return the stored values, while the deprecated getters build new
 * Jira-typed lists from the stored collections on each call.
 */
package com.pridedor.team.service.permission;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.jira.user.JiraTempoGroup;
import com.pridedor.platform.jira.user.JiraUserUtils;
import com.pridedor.team.api.permission.TeamPermission;

import java.util.Collection;

import javax.annotation.Nullable;

public class TeamPermissionImpl implements TeamPermission {
    private int teamId;
    private String key;
    private String name;
    private String description;
    private int weight;
    /**
     * Stored as given by the constructor, so later changes the caller makes to the collection show
     * through getTempoGroups.
     */
    private Collection<TempoGroup> groups;
    private Collection<TempoUser> users;

    public TeamPermissionImpl(int teamId, String key, String name, String description, int weight, Collection<TempoGroup> groups, Collection<TempoUser> users) {
        this.teamId = teamId;
        this.key = key;
        this.name = name;
        this.description = description;
        this.weight = weight;
        this.groups = groups;
        this.users = users;
    }

    @Override
    public int getTeamId() {
        return teamId;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public Collection<TempoGroup> getTempoGroups() {
        return groups;
    }

    @Override
    @Deprecated
    public Collection<Group> getGroups() {
        // Each group must be a JiraTempoGroup or the cast throws ClassCastException; null entries
        // stay null, and the groups collection itself must not be null for Guava's transform.
        return Lists.newArrayList(Iterables.transform(groups, new Function<TempoGroup, Group>() {
            @Override
            public Group apply(@Nullable TempoGroup group) {
                return group == null ? null : ((JiraTempoGroup) group).getGroup();
            }
        }));
    }

    @Override
    public Collection<TempoUser> getTempoUsers() {
        return users;
    }

    @Override
    @Deprecated
    public Collection<ApplicationUser> getApplicationUsers() {
        // Null entries stay null and the others are converted one by one; the result is a fresh
        // list, so changing it leaves the stored users untouched.
        return Lists.newArrayList(Iterables.transform(users, new Function<TempoUser, ApplicationUser>() {
            @Override
            public ApplicationUser apply(@Nullable TempoUser user) {
                return user == null ? null : JiraUserUtils.toApplicationUser(user);
            }
        }));
    }

    @Override
    @Deprecated
    public Collection<User> getUsers() {
        // Builds on getApplicationUsers, converting that list to directory users.
        return ApplicationUsers.toDirectoryUsers(getApplicationUsers());
    }
}
