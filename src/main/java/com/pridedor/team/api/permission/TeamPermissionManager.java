package com.pridedor.team.api.permission;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.Team;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * Provides convenience methods for checking whether a user has a permission in a team, as well as methods for fetching
 * all the users or teams that have a particular permission.
 */
public interface TeamPermissionManager {

    /**
     * Checks whether the <code>user</code> has the <code>permission</code> in the <code>team</code>.
     *
     * @param permission
     *            the permission to be checked
     * @param user
     *            the user to be checked
     * @param team
     *            the team where the permission is checked on
     *
     * @return <code>true</code> if user has the permission in the team, <code>false</code> otherwise
     */
    public boolean hasUserTeamPermission(String permission, TempoUser user, Team team);

    /**
     * Deprecated overload that takes an ApplicationUser. The TempoUser form above is the
     * documented one.
     */
    @Deprecated
    public boolean hasUserTeamPermission(String permission, ApplicationUser user, Team team);

    /**
     * Deprecated overload that takes a crowd User. The TempoUser form is the documented one.
     */
    @Deprecated
    public boolean hasUserTeamPermission(String permission, User user, Team team);
    /**
     * Checks whether the <code>user</code> has the <code>browseTeam</code> in the <code>team</code>.
     *
     * @param user
     *            the user to be checked
     * @param team
     *            the team where the permission is checked on
     *
     * @return <code>true</code> if user has the permission in the team, <code>false</code> otherwise
     */
    public boolean hasUserBrowseTeamPermission(TempoUser user, Team team);

    /**
     * Deprecated ApplicationUser form of the browse check.
     */
    @Deprecated
    public boolean hasUserBrowseTeamPermission(ApplicationUser user, Team team);

    /**
     * Deprecated crowd User form of the browse check.
     */
    @Deprecated
    public boolean hasUserBrowseTeamPermission(User user, Team team);

    /**
     * Checks whether the <code>user</code> has the <code>permission</code> in any of the teams he is a part of.
     *
     * @param permission
     *            the permission to be checked
     * @param user
     *            the user to be checked
     *
     * @return <code>true</code> if user has the permission in any of the teams, <code>false</code> otherwise
     */
    public boolean hasUserTeamPermission(String permission, TempoUser user);

    /**
     * Deprecated ApplicationUser form of the any-team check.
     */
    @Deprecated
    public boolean hasUserTeamPermission(String permission, ApplicationUser user);

    /**
     * Deprecated crowd User form of the any-team check.
     */
    @Deprecated
    public boolean hasUserTeamPermission(String permission, User user);

    /**
     * Gets all the users that have the specified <code>permission</code> in the <code>team</code>.
     *
     * @param permission
     *            the permission to be checked
     * @param team
     *            the team where the permission to be checked is
     * @return Set of users with the permission in the team
     */
    public Set<TempoUser> getTempoUsersWithTeamPermission(String permission, Team team);

    /**
     * Deprecated. This returns ApplicationUser instead of TempoUser.
     */
    @Deprecated
    public Set<ApplicationUser> getUsersWithTeamPermission(String permission, Team team);

    /**
     * Deprecated. The name differs from the other getters, and this returns crowd User objects.
     */
    @Deprecated
    public Set<User> getUsersWithPermission(String permission, Team team);

    /**
     * Gets all the teams in which the <code>user</code> has the <code>permission</code>.
     *
     * @param permission
     *            the permission to be checked
     * @param user
     *            the user to be checked
     * @return Set of teams in which the user has the permission
     */
    public Set<Team> getTeamsWhereUserHasPermission(String permission, TempoUser user);
    /**
     * Deprecated ApplicationUser form.
     */
    @Deprecated
    public Set<Team> getTeamsWhereUserHasPermission(String permission, ApplicationUser user);

    /**
     * Deprecated crowd User form.
     */
    @Deprecated
    public Set<Team> getTeamsWhereUserHasPermission(String permission, User user);

    /**
     * Gets <code>startAt</code>'s team in which the <code>user</code> has the <code>permission</code>.
     *
     * @param permission
     *            the permission to be checked
     * @param user
     *            the user to be checked
     * @param startAt
     *            the index of the team
     * @return team in specified location in which the user has the permission
     */
    @Nullable
    public Team getTeamWhereUserHasPermission(String permission, TempoUser user, int startAt);
    /**
     * Deprecated ApplicationUser form. Like the TempoUser form, it may return null, so callers
     * must check.
     */
    @Deprecated
    @Nullable
    public Team getTeamWhereUserHasPermission(String permission, ApplicationUser user, int startAt);

    /**
     * Deprecated crowd User form. It may return null as well.
     */
    @Deprecated
    @Nullable
    public Team getTeamWhereUserHasPermission(String permission, User user, int startAt);
}
