/*
 * Works out which teams a user holds each permission in, and which team-member pairs those
 * permissions cover, from permission-group grants and team memberships, keeping both per-user
 * results in caches with a ten-minute expiration policy. calculateEffectivePermissions builds an
 * EffectiveUserPermissionsImpl from group grants, plus TEAM_MANAGE on every team for holders of
 * the global team-administrator permission. getUserPermissionsForMembersCache reads those
 * effective permissions through the first cache and expands each permission's teams into
 * memberships. Both caches are keyed by user key and compute on a miss, and the clear methods drop
 * entries so the next lookup recalculates. Permissions whose product is unlicensed are stripped
 * from results or give empty sets.
 */
package com.pridedor.pgp;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.core.license.api.LicenseService;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.pgp.repositories.UserMembershipRepository;
import com.pridedor.pgp.services.PermissionGroupManager;
import com.pridedor.pgp.services.PermissionGroupPermission;
import com.pridedor.pgp.services.TeamMemberships;
import com.pridedor.platform.api.cache.CacheExpirationPolicyBuilder;
import com.pridedor.platform.api.cache.ObjectCache;
import com.pridedor.platform.api.cache.ObjectCacheFactory;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.v2.TeamModel;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamPermissionResolverImpl implements TeamPermissionResolver {

    /**
     * Shared result for a null TempoUser: its map is empty, so every check is false, every team
     * set is empty and getTeamPermissions returns null.
     */
    private static final EffectiveUserPermissions NO_TEAM_PERMISSIONS = new EffectiveUserPermissionsImpl(Collections.emptyMap());
    /**
     * Shared result for a null TempoUser: no permission has an entry, so each lookup falls back to
     * TeamMemberships.none.
     */
    private static final UserMemberPermissions NO_USER_MEMBER_PERMISSIONS = new UserMemberPermissionsImpl.Builder().build();

    private final PermissionGroupManager permissionGroupManager;
    private final UserMembershipRepository userMembershipRepository;
    private final TeamAOService teamAOService;
    private final TempoPermissionManager tempoPermissionManager;
    private final LicenseService licenseService;

    private final ObjectCache<String, EffectiveUserPermissions> effectiveUserPermissionCache;
    /**
     * Values here are derived from effectiveUserPermissionCache entries, which is why both clear
     * methods remove from both caches.
     */
    private final ObjectCache<String, UserMemberPermissions> userPermissionForUserCache;

    @Autowired
    public TeamPermissionResolverImpl(PermissionGroupManager permissionGroupManager,
                                      UserMembershipRepository userMembershipRepository,
                                      TeamAOService teamAOService,
                                      TempoPermissionManager tempoPermissionManager,
                                      LicenseService licenseService,
                                      ObjectCacheFactory objectCacheFactory) {
        this.userMembershipRepository = userMembershipRepository;
        this.teamAOService = teamAOService;
        this.permissionGroupManager = permissionGroupManager;
        this.licenseService = licenseService;
        // Passing the loader as a method reference means a get on an absent key runs
        // calculateEffectivePermissions for that key.
        this.effectiveUserPermissionCache = objectCacheFactory.getCache(
                TeamPermissionResolverImpl.class.getName() + ".effective-user-perms",
                this::calculateEffectivePermissions,
                CacheExpirationPolicyBuilder.minutes(10L));
        this.tempoPermissionManager = tempoPermissionManager;
        this.userPermissionForUserCache = objectCacheFactory.getCache(
                TeamPermissionResolverImpl.class.getName() + ".users-with-user-perms",
                this::getUserPermissionsForMembersCache,
                CacheExpirationPolicyBuilder.minutes(10L));
    }

    @Override
    public boolean hasUserTeamPermission(String userId, int teamId, TempoPermission tempoPermission) {
        // Answers come from the cached entry, so a newly granted or revoked permission shows only
        // after expiry or a clearPermissionCache call.
        return getTeamIdsWithPermission(userId).hasPermissions(teamId, tempoPermission);
    }

    @Override
    public boolean hasUserTeamPermission(TempoUser user, int teamId, TempoPermission tempoPermission) {
        return getTeamIdsWithPermission(user).hasPermissions(teamId, tempoPermission);
    }

    @Override
    public EffectiveUserPermissions getTeamIdsWithPermission(String userId) {
        // Unlike the TempoUser overload, there is no null guard: the key goes to the cache as
        // given.
        return effectiveUserPermissionCache.get(userId);
    }

    @Override
    public EffectiveUserPermissions getTeamIdsWithPermission(TempoUser user) {
        return user == null ? NO_TEAM_PERMISSIONS : effectiveUserPermissionCache.get(user.getKey());
    }

    @Override
    public Set<String> getUsersWithPermissionForUser(String userKey, LocalDateRange dateRange, TempoPermission permission) {
        // The license check runs before any repository call, so an unlicensed product costs no
        // lookup; a null permission fails in the switch with NullPointerException.
        if (isLicenseMissing(permission)) {
            return Collections.emptySet();
        }

        // A null range widens to unbounded, so any period of membership counts. The user's teams
        // in that period are then asked who holds the permission in them, giving the users with
        // that permission over this user.
        TeamMemberships memberships = userMembershipRepository.getMembershipsOnPeriod(userKey, dateRange == null ? LocalDateRange.unbounded() : dateRange);
        return permissionGroupManager.findUsersWithPermissionForTeams(permission, memberships.getTeamIds());
    }

    @Override
    public Set<String> findUsersWithPermissionForTeams(TempoPermission permission, Collection<Integer> teamIds) {
        if (isLicenseMissing(permission)) {
            return Collections.emptySet();
        }
        return permissionGroupManager.findUsersWithPermissionForTeams(permission, teamIds);
    }

    /**
     * Example: grants (worklog.view, 3), (worklog.view, 5) and (team.manage, 3) give
     * WORKLOG_VIEW→{3,5} and TEAM_MANAGE→{3}; with Timesheets unlicensed the WORKLOG_VIEW entry is
     * then removed, leaving TEAM_MANAGE→{3}.
     */
    private EffectiveUserPermissions calculateEffectivePermissions(String userKey) {
        // EnumMap rejects null keys, so the null check below is required as well as useful.
        Map<TempoPermission, Set<Integer>> teamsByPermission = Maps.newEnumMap(TempoPermission.class);
        for (PermissionGroupPermission pgp : permissionGroupManager.findAllPermissionsGrantedToUser(userKey)) {
            // A grant whose key matches no constant yields null here and is skipped.
            TempoPermission permission = TempoPermission.get(pgp.getKey());
            if (permission != null) {
                teamsByPermission.computeIfAbsent(permission, i -> Sets.newHashSet()).add(pgp.getTeamId());
            }
        }
        // Global administrators get TEAM_MANAGE on all existing teams, merged with any group
        // grants; since TEAM_MANAGE never depends on a license, the filter below keeps it.
        if (tempoPermissionManager.hasUserGlobalPermission("GLOBAL_TEMPO_TEAM_ADMINISTRATOR", userKey)) {
            teamsByPermission.computeIfAbsent(TempoPermission.TEAM_MANAGE, i -> Sets.newHashSet()).addAll(getAllTeamIds());
        }
        // Whole permission entries are removed after the merge. The license is read at calculation
        // time, so a license change shows only once this entry is recomputed.
        teamsByPermission.keySet().removeIf(this::isLicenseMissing);
        return new EffectiveUserPermissionsImpl(teamsByPermission);
    }

    /**
     * The default branch is reached only by a constant with no case here; all seven current
     * constants are listed.
     */
    private boolean isLicenseMissing(TempoPermission permission) {
        switch (permission) {
            case WORKLOG_VIEW:
            case WORKLOG_MANAGE:
            case WORKLOG_APPROVE:
                return !licenseService.isTimesheetsLicensed();

            case PLAN_VIEW:
            case PLAN_MANAGE:
            case PLAN_APPROVE:
                return !licenseService.isPlannerLicensed();

            case TEAM_MANAGE:
                // Team management does not depend on a license
                return false;

            default:
                throw new IllegalArgumentException("Unexpected permission: " + permission + ".");
        }
    }

    @Override
    public UserMemberPermissions getUserPermissionsForMembers(String userKey) {
        return userPermissionForUserCache.get(userKey);
    }

    @Override
    public UserMemberPermissions getUserPermissionsForMembers(TempoUser user) {
        return user == null ? NO_USER_MEMBER_PERMISSIONS : userPermissionForUserCache.get(user.getKey());
    }

    @Override
    public void clearPermissionCache() {
        // Both are cleared together because member permissions are derived from effective
        // permissions; clearing only the first would leave member results built from old grants.
        effectiveUserPermissionCache.removeAll();
        userPermissionForUserCache.removeAll();
    }

    @Override
    public void clearPermissionCache(String userKey) {
        effectiveUserPermissionCache.remove(userKey);
        userPermissionForUserCache.remove(userKey);
    }

    /**
     * Going through getTeamIdsWithPermission reuses, or fills, the effective-permission cache.
     * Every enum constant gets a builder entry, even one whose team set is empty.
     */
    private UserMemberPermissions getUserPermissionsForMembersCache(String userKey) {
        EffectiveUserPermissions effectivePermissions = getTeamIdsWithPermission(userKey);

        UserMemberPermissionsImpl.Builder builder = new UserMemberPermissionsImpl.Builder();
        for (TempoPermission permission : TempoPermission.values()) {
            // Get all team-member pairs affected by this permission for this user.
            Set<Integer> teamsWithPermission = effectivePermissions.teamsWithPermission(permission);
            // No date is applied here; date filtering happens later in UserMemberPermissionsImpl
            // queries.
            TeamMemberships memberships = userMembershipRepository.getMemberships(teamsWithPermission);
            builder.withPermission(permission, memberships);
        }
        return builder.build();
    }

    private Collection<Integer> getAllTeamIds() {
        // Collecting into a set removes duplicate team ids.
        return teamAOService.getTeams().stream().map(TeamModel::getId).collect(Collectors.toSet());
    }

    /**
     * Stores the permission→teams map by reference and builds its inverse once, so each direction
     * is answered with one map lookup. The caller must not change the passed map afterwards, or
     * the two maps would disagree.
     */
    static class EffectiveUserPermissionsImpl implements EffectiveUserPermissions {

        /**
         * Maps permission to the IDs of teams where this permission is active.
         */
        private final Map<TempoPermission, Set<Integer>> teamsByPermission;

        /**
         * Maps team ID to permissions active in that team.
         */
        private final Map<Integer, Set<TempoPermission>> permissionsByTeam;

        public EffectiveUserPermissionsImpl(Map<TempoPermission, Set<Integer>> teamsByPermission) {
            this.teamsByPermission = teamsByPermission;
            // Generate the inverse mapping from team to permissions
            this.permissionsByTeam = Maps.newHashMap();
            // Example: {WORKLOG_VIEW→{3,5}, TEAM_MANAGE→{3}} inverts to {3→{WORKLOG_VIEW,
            // TEAM_MANAGE}, 5→{WORKLOG_VIEW}}.
            teamsByPermission.forEach((permission, teamIds) -> teamIds.forEach(teamId -> {
                permissionsByTeam.computeIfAbsent(teamId, i -> Sets.newHashSet()).add(permission);
            }));
        }

        @Override
        public boolean hasPermissions(int teamId, TempoPermission permission) {
            return teamsByPermission.getOrDefault(permission, Collections.emptySet()).contains(teamId);
        }

        @Override
        public Set<TempoPermission> getTeamPermissions(int teamId) {
            // Gives null, not an empty set, for a team with no permissions, as the interface
            // documents.
            return this.permissionsByTeam.get(teamId);
        }

        @Override
        public Set<Integer> getTeamIds() {
            // Only teams appearing in some permission's set have an inverse entry, so only those
            // are listed.
            return permissionsByTeam.keySet();
        }

        @Override
        public boolean hasPermissionInAnyTeam(TempoPermission permission) {
            return teamsByPermission.containsKey(permission);
        }

        @Override
        public Set<Integer> teamsWithPermission(TempoPermission permission) {
            // Hands back the stored set itself, or an immutable empty set when the permission has
            // no entry.
            return teamsByPermission.getOrDefault(permission, Collections.emptySet());
        }

    }

}
