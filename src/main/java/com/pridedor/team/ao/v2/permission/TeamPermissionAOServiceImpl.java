/*
 * Stores team permission grants as ActiveObjects rows and answers lookups through two caches with
 * a 30-minute expiration policy. Each row grants one permission key to one user or group member in
 * one team. Reads go through the caches, whose loaders query the database on a miss. Writes delete
 * and re-create the rows for one team, permission and type, then evict cache entries. Cache keys
 * are strings produced by PermissionCacheKey with the shared Gson instance, and the loaders parse
 * them back the same way. The bean registers with the event publisher once its properties are set
 * and unregisters on destroy, and program events clear the team cache.
 */
package com.pridedor.team.ao.v2.permission;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.pridedor.core.cache.api.CacheObject;
import com.pridedor.platform.api.cache.CacheExpirationPolicyBuilder;
import com.pridedor.platform.api.cache.ObjectCache;
import com.pridedor.platform.api.cache.ObjectCacheFactory;
import com.pridedor.platform.api.event.EventPublisher;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.ao.TeamEntity;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.ao.v2.TeamProgramModelBuilder;
import com.pridedor.team.api.permission.TeamPermission;
import com.pridedor.team.internal.event.ProgramEvent;
import com.pridedor.team.internal.event.TeamPermissionChangeEvent;
import com.pridedor.team.service.QueryBuilder;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamPermissionAOServiceImpl implements TeamPermissionAOService, InitializingBean, DisposableBean {

    private final Logger log = Logger.getLogger(getClass());
    /**
     * Keyed by permission key, team id and member type; the value is the set of member keys (user
     * keys or group names) holding that permission in that team.
     */
    private final ObjectCache<String, CacheObject<Set<String>>> membersPermissionCache;
    /**
     * Keyed by permission key, member key and member type; the value is the set of teams in which
     * that member holds the permission.
     */
    private final ObjectCache<String, CacheObject<Set<TeamModel>>> memberTeamsPermissionCache;
    private final ActiveObjects ao;
    private final Gson gson;
    private final EventPublisher eventPublisher;
    private final UserRepository userRepository;
    /**
     * Serves as the table alias in the join built by TeamsForMemberLoader and as the column prefix
     * in its clauses, so the two uses must stay identical.
     */
    private static final String PERMISSION = "permission";

    @Autowired
    public TeamPermissionAOServiceImpl(
            ActiveObjects ao,
            ObjectCacheFactory objectCacheFactory,
            EventPublisher eventPublisher,
            UserRepository userRepository) {
        this.ao = ao;
        // Cache names are derived from the class name, so each cache gets a distinct, stable name.
        membersPermissionCache =
                objectCacheFactory.getCache(
                        getClass().getName() + ".members.permission.cache",
                        new MembersWithPermissionLoader(),
                        CacheExpirationPolicyBuilder.minutes(30));
        memberTeamsPermissionCache =
                objectCacheFactory.getCache(
                        getClass().getName() + ".member.team.permission.cache",
                        new TeamsForMemberLoader(),
                        CacheExpirationPolicyBuilder.minutes(30));
        this.eventPublisher = eventPublisher;
        this.userRepository = userRepository;
        this.gson = new Gson();
    }

    /**
     * Invalidates team/permission associations when Program is changed.
     */
    @EventListener
    public void onProgramChangeEvent(ProgramEvent programEvent) {
        // Only the member-to-teams cache holds TeamModel objects, so only it is cleared; the
        // member-key cache is left as is.
        this.memberTeamsPermissionCache.removeAll();
    }

    public void destroy() throws Exception {
        this.eventPublisher.unregister(this);
    }

    public void afterPropertiesSet() throws Exception {
        // Without this registration onProgramChangeEvent is never called, and cached TeamModel
        // objects would outlive program changes until they expire.
        this.eventPublisher.register(this);
    }

    public Set<String> getUsersForTeamPermission(String permissionKey, int teamId) {
        return getMembersWithPermission(permissionKey, teamId, TeamPermission.Type.USER);
    }

    public Set<String> getGroupsForTeamPermission(String permissionKey, int teamId) {
        return getMembersWithPermission(permissionKey, teamId, TeamPermission.Type.GROUP);
    }

    /**
     * A null permission key or type returns a new empty set without touching the cache; the team
     * id is not checked.
     */
    private Set<String> getMembersWithPermission(String permissionKey, int teamId, TeamPermission.Type type) {
        if (permissionKey == null || type == null) {
            return Sets.newHashSet();
        }
        return membersPermissionCache.get(PermissionCacheKey.toTeamPermissionCacheKey(permissionKey, teamId, type, gson)).getValue();
    }

    /**
     * Combines the user's direct grants with the grants held through each of the user's groups, so
     * a user in three groups costs four cache lookups. The result is a new set, so callers can
     * change it without affecting cached values.
     */
    public Set<TeamModel> getTeamsForUserWithPermission(String permissionKey, String userKey, Collection<String> userGroups) {
        long startTime = System.currentTimeMillis();
        // A blank permission or user key returns an empty set even if the user's groups hold
        // grants.
        if (StringUtils.isBlank(permissionKey) || StringUtils.isBlank(userKey)) {
            return Sets.newHashSet();
        }

        Set<TeamModel> teamModels = Sets.newHashSet();

        teamModels.addAll(
                memberTeamsPermissionCache
                        .get(PermissionCacheKey.toMemberPermissionCacheKey(permissionKey, userKey, TeamPermission.Type.USER, gson))
                        .getValue());

        // With no groups, only the user's direct grants are returned.
        if (userGroups == null || userGroups.isEmpty()) {
            log.debug("getTeamsForUserWithPermission (no groups):" + (System.currentTimeMillis() - startTime) + "ms");
            return teamModels;
        }

        for (String group : userGroups) {
            teamModels.addAll(
                    memberTeamsPermissionCache
                            .get(PermissionCacheKey.toMemberPermissionCacheKey(permissionKey, group, TeamPermission.Type.GROUP, gson))
                            .getValue());
        }
        log.debug("getTeamsForUserWithPermission: " + (System.currentTimeMillis() - startTime) + "ms");

        return teamModels;
    }

    @Override
    public UsersTeamsPermissions getAllUserTeamsPermissions() {
        UsersTeamsPermissions usersTeamsPermissions = new UsersTeamsPermissions();

        this.ao.stream(
                TeamPermissionEntity.class,
                new QueryBuilder().buildTeamPermissionQuery(),
                teamPermissionEntity -> usersTeamsPermissions.addPermission(
                        teamPermissionEntity.getMemberKey(),
                        teamPermissionEntity.getTeam().getID(),
                        teamPermissionEntity.getPermissionKey()));

        return usersTeamsPermissions;
    }

    @Override
    public Collection<UserTeamPermissions> getUserTeamsPermissions(String userKey) {
        UsersTeamsPermissions usersTeamsPermissions = new UsersTeamsPermissions();
        QueryBuilder queryBuilder = createMemberPermissionQueryBuilder(userKey);
        queryBuilder.add(new QueryBuilder.Clause(TeamPermissionEntity.PermissionColumn.PERMISSION_TYPE.name(), "=", TeamPermission.Type.USER));

        this.ao.stream(
                TeamPermissionEntity.class,
                queryBuilder.buildTeamPermissionQuery(),
                teamPermissionEntity -> usersTeamsPermissions.addPermission(
                        teamPermissionEntity.getMemberKey(),
                        teamPermissionEntity.getTeam().getID(),
                        teamPermissionEntity.getPermissionKey()));

        return usersTeamsPermissions.getForUser(userKey);
    }

    @Override
    public boolean userHasPermission(String permissionKey, String userKey, Collection<String> userGroups) {
        // True when the cached lookup finds at least one team, whether through a direct grant or a
        // group.
        return !getTeamsForUserWithPermission(permissionKey, userKey, userGroups).isEmpty();
    }

    /**
     * Replaces the whole member list for one permission, type and team: every existing row is
     * deleted first, then one row is created for each non-null member key.
     */
    public void updateMemberKeysForTeamPermission(String permissionKey, TeamPermission.Type type, Collection<String> memberKeys, int teamId) {
        if (permissionKey == null) {
            return;
        }
        //remove the members first
        for (TeamPermissionEntity permissionEntity : getTeamPermissionsForPermissionKey(permissionKey, type, teamId)) {
            log.debug("removing member: " + permissionEntity.getMemberKey() + "of type: " + type + " from permission: " + permissionKey + " in team with id: " + teamId);
            ao.delete(permissionEntity);
        }
        //remove the cache
        membersPermissionCache.remove(PermissionCacheKey.toTeamPermissionCacheKey(permissionKey, teamId, type, gson));
        //remove all the teams cache for permission user/groups
        memberTeamsPermissionCache.removeAll();

        // A null collection leaves the grant with no members of this type, and it returns before
        // the change event is published.
        if (memberKeys == null) {
            return;
        }
        for (String memberKey : memberKeys) {
            //remove the cache
            memberTeamsPermissionCache.remove(PermissionCacheKey.toMemberPermissionCacheKey(permissionKey, memberKey, type, gson));
            //add the member
            log.debug("adding member: " + memberKey + "of type: " + type + " to permission: " + permissionKey);
            // Null entries are skipped without error.
            if (memberKey != null) {
                TeamPermissionEntity permissionEntity =
                        ao.create(
                                TeamPermissionEntity.class,
                                new DBParam(TeamPermissionEntity.PermissionColumn.PERMISSION_KEY.name(), permissionKey),
                                new DBParam(TeamPermissionEntity.PermissionColumn.PERMISSION_TYPE.name(), type),
                                new DBParam(TeamPermissionEntity.PermissionColumn.MEMBER_KEY.name(), memberKey),
                                new DBParam(TeamPermissionEntity.PermissionColumn.TEAM_ID.name(), teamId));
                permissionEntity.save();
            }
        }

        // Only changes to user grants publish TeamPermissionChangeEvent; changes to group grants
        // publish nothing.
        if (type.equals(TeamPermission.Type.USER)) {
            eventPublisher.publish(new TeamPermissionChangeEvent(teamId, permissionKey));
        }
    }

    @Override
    public void updateAllMemberKeysForTeamPermission(String permissionKey, Collection<String> userKeys, Collection<String> groupNames, int teamId) {
        updateMemberKeysForTeamPermission(permissionKey, TeamPermission.Type.USER, userKeys, teamId);
        updateMemberKeysForTeamPermission(permissionKey, TeamPermission.Type.GROUP, groupNames, teamId);
    }

    private TeamPermissionEntity[] getTeamPermissionsForPermissionKey(String permissionKey, TeamPermission.Type type, int teamId) {
        return ao.find(TeamPermissionEntity.class, getQueryForTeamPermission(permissionKey, type, teamId));
    }

    /**
     * Matches rows on permission key, team id and member type with three equality clauses.
     */
    private Query getQueryForTeamPermission(String permissionKey, TeamPermission.Type type, int teamId) {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.add(new QueryBuilder.Clause(TeamPermissionEntity.PermissionColumn.PERMISSION_KEY.name(), "=", permissionKey));
        queryBuilder.add(new QueryBuilder.Clause(TeamPermissionEntity.PermissionColumn.TEAM_ID.name(), "=", teamId));
        queryBuilder.add(new QueryBuilder.Clause(TeamPermissionEntity.PermissionColumn.PERMISSION_TYPE.name(), "=", type));

        return queryBuilder.buildTeamPermissionQuery();
    }

    private QueryBuilder createMemberPermissionQueryBuilder(String memberKey) {
        QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.add(new QueryBuilder.Clause(TeamPermissionEntity.PermissionColumn.MEMBER_KEY.name(), "=", memberKey));

        return queryBuilder;
    }

    /**
     * Turns a team cache key back into its parts and reads the matching member keys from the
     * database.
     */
    private class MembersWithPermissionLoader implements ObjectCache.CacheLoader<String, CacheObject<Set<String>>> {
        @Override
        public CacheObject<Set<String>> load(@Nonnull String membersPermissionKey) {
            try {
                PermissionCacheKey key = PermissionCacheKey.fromKey(membersPermissionKey, gson);
                Set<String> members = getMembersWithPermissionFromDB(key.getPermissionKey(), key.getType(), key.getTeamId());
                return new CacheObject<>(members);
            } catch (Exception e) {
                log.error("Got exception loading key: " + membersPermissionKey, e);
                Set<String> empty = Sets.newHashSet();
                return new CacheObject<>(empty);
            }
        }

        private Set<String> getMembersWithPermissionFromDB(String permissionKey, TeamPermission.Type type, int teamId) {
            // A linked set keeps the member keys in the order the database streams them.
            Set<String> members = Sets.newLinkedHashSet();

            ao.stream(
                    TeamPermissionEntity.class,
                    getQueryForTeamPermission(permissionKey, type, teamId),
                    teamPermissionEntity -> members.add(teamPermissionEntity.getMemberKey()));

            return members;
        }
    }

    /**
     * Turns a member cache key back into its parts and loads the teams for it; for the GROUP type,
     * the key's user key field holds the group name.
     */
    private class TeamsForMemberLoader implements ObjectCache.CacheLoader<String, CacheObject<Set<TeamModel>>> {
        @Override
        public CacheObject<Set<TeamModel>> load(@Nonnull String memberPermissionKey) {
            try {
                PermissionCacheKey key = PermissionCacheKey.fromKey(memberPermissionKey, gson);
                Set<TeamModel> teams = getTeamsFromDBForPermissionKey(key.getPermissionKey(), key.getUserKey(), key.getType());
                return new CacheObject<>(teams);
            } catch (Exception e) {
                log.error("Got exception loading key: " + memberPermissionKey, e);
                Set<TeamModel> empty = Sets.newHashSet();
                return new CacheObject<>(empty);
            }
        }

        private Set<TeamModel> getTeamsFromDBForPermissionKey(String permissionKey, String memberKey, TeamPermission.Type type) {
            Set<TeamModel> teamModels = Sets.newLinkedHashSet();

            // The member key clause is unprefixed, while the type and permission key clauses carry
            // the permission alias.
            QueryBuilder userQueryBuilder = createPermissionQueryBuilder(memberKey, type, permissionKey);
            ao.stream(
                    TeamEntity.class,
                    getPermissionQuery(userQueryBuilder),
                    teamEntity -> teamModels.add(TeamProgramModelBuilder.toTeam(teamEntity, userRepository)));

            return teamModels;
        }

        private QueryBuilder createPermissionQueryBuilder(String memberKey, TeamPermission.Type type, String permissionKey) {
            QueryBuilder queryBuilder = createMemberPermissionQueryBuilder(memberKey);
            queryBuilder.add(new QueryBuilder.Clause(PERMISSION + "." + TeamPermissionEntity.PermissionColumn.PERMISSION_TYPE, "=", type));
            queryBuilder.add(new QueryBuilder.Clause(PERMISSION + "." + TeamPermissionEntity.PermissionColumn.PERMISSION_KEY, "=", permissionKey));

            return queryBuilder;
        }

        private Query getPermissionQuery(QueryBuilder queryBuilder) {
            // Joins the team table to permission rows on permission.TEAM_ID = team.ID. A member
            // holding the key in teams 4 and 9 matches two rows, which yield two TeamModels.
            return queryBuilder
                    .buildTeamQuery()
                    .alias(TeamEntity.class, "team")
                    .alias(TeamPermissionEntity.class, PERMISSION)
                    .join(
                            TeamPermissionEntity.class,
                            PERMISSION + "." + TeamPermissionEntity.PermissionColumn.TEAM_ID + " = team." + TeamEntity.TeamColumns.ID);
        }
    }
}
