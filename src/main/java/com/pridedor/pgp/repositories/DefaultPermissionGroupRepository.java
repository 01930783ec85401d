/*
 * Stores permission groups in three tables (group rows, member rows, per-team permission rows)
 * through querydsl SQL, running each public operation inside a DatabaseAccessor transaction.
 * Create and update write the group row and then hand a PgpUpdater the group id, one timestamp and
 * the open connection. The PgpUpdater makes the stored members and that team's permission keys
 * match the incoming group by deleting and inserting only the differences. Reads join groups with
 * permission rows, fetch member rows separately, and buildPermissionGroups assembles one
 * PermissionGroup per group and team. Groups flagged non-editable keep their name and members on
 * update and are listed for a team even when they have no permission there.
 */
package com.pridedor.pgp.repositories;

import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.Expressions;
import com.pridedor.pgp.querydsl.QPermissionGroup;
import com.pridedor.pgp.querydsl.QPermissionGroupMember;
import com.pridedor.pgp.querydsl.QPermissionGroupPermission;
import com.pridedor.pgp.services.PermissionGroup;
import com.pridedor.pgp.services.PermissionGroupMember;
import com.pridedor.pgp.services.PermissionGroupPermission;
import com.pridedor.platform.api.time.SystemTime;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

import static com.google.common.collect.Sets.newHashSet;
import static com.querydsl.sql.SQLExpressions.select;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.singleton;
import static java.util.stream.Stream.concat;
import static java.util.stream.Stream.of;

/*
 * Implementation is based on querydsl SQL queries and transactions.
 */

@Repository
public class DefaultPermissionGroupRepository implements PermissionGroupRepository {

    /**
     * Group columns followed by permission columns, so each fetched Tuple carries both a group row
     * and one joined permission row. Both join queries select this array, which lets one result
     * collection serve as both the group source and the permission source in
     * buildPermissionGroups.
     */
    private static final Expression<?>[] GROUP_AND_PERMISSION_FIELDS =
            concat(of(QPermissionGroup.PGP_GROUP.all()), of(QPermissionGroupPermission.PGP_PERMISSION.all())).toArray(Expression<?>[]::new);

    private final DatabaseAccessor databaseAccessor;
    /**
     * Source of the UPDATED_AT timestamp written on inserted member and permission rows (see
     * now()).
     */
    private final SystemTime systemTime;

    @Autowired
    public DefaultPermissionGroupRepository(DatabaseAccessor databaseAccessor, SystemTime systemTime) {
        this.databaseAccessor = databaseAccessor;
        this.systemTime = systemTime;
    }

    @Override
    public PermissionGroup create(PermissionGroup permissionGroup, int teamId) {
        // The insert and the re-read share one transaction and connection, so the returned group
        // is read back from the rows just written, including the generated id.
        return databaseAccessor.runInTransaction(connection -> {
            int permissionGroupId = create(connection, permissionGroup, teamId);
            return getPermissionGroupForTeam(connection, permissionGroupId, teamId);
        });
    }

    /**
     * Inserts the group row and takes the generated ID, which notNull requires to be returned.
     * Since a new group has no stored members or permissions, the PgpUpdater diff turns into plain
     * inserts of every incoming member and of the keys granted for teamId.
     */
    private int create(DatabaseConnection connection, PermissionGroup permissionGroup, int teamId) {
        int permissionGroupId = notNull(
                connection.insert(QPermissionGroup.PGP_GROUP)
                        .set(QPermissionGroup.PGP_GROUP.NAME, permissionGroup.getName())
                        .set(QPermissionGroup.PGP_GROUP.EDITABLE, permissionGroup.isEditable())
                        .executeWithKey(QPermissionGroup.PGP_GROUP.ID));
        // One timestamp is taken here and shared by every row this call inserts.
        PgpUpdater up = new PgpUpdater(permissionGroupId, now(), connection);
        up.updateMemberships(permissionGroup.getMembers());
        up.updatePermission(permissionGroup.getGrantedPermissions(), teamId);
        return permissionGroupId;
    }

    @Override
    public PermissionGroup update(PermissionGroup permissionGroup, int teamId) {
        return databaseAccessor.runInTransaction(connection -> {
            // An update needs the group's id; an absent id raises IllegalArgumentException inside
            // the transaction callback before anything is written.
            int permissionGroupId = permissionGroup.getId().orElseThrow(IllegalArgumentException::new);
            update(connection, permissionGroupId, permissionGroup, teamId);
            return getPermissionGroupForTeam(connection, permissionGroupId, teamId);
        });
    }

    /**
     * The incoming editable flag decides what changes. For an editable group the name and members
     * are rewritten, and the WHERE clause also requires the stored row to be editable. Permissions
     * for teamId are synced in every case, so non-editable groups can still receive or lose team
     * permissions.
     */
    private void update(DatabaseConnection connection, int permissionGroupId, PermissionGroup permissionGroup, int teamId) {
        PgpUpdater up = new PgpUpdater(permissionGroupId, now(), connection);
        if (permissionGroup.isEditable()) {
            long updated = connection.update(QPermissionGroup.PGP_GROUP)
                    .set(QPermissionGroup.PGP_GROUP.NAME, permissionGroup.getName())
                    .where(QPermissionGroup.PGP_GROUP.ID.eq(permissionGroupId), QPermissionGroup.PGP_GROUP.EDITABLE.isTrue())
                    .execute();
            // Zero rows means no group has this id or the stored group is not editable. The
            // exception is thrown before members or permissions are touched.
            if (updated == 0) {
                throw new IllegalArgumentException("No editable permission group found with id " + permissionGroupId + ".");
            }
            up.updateMemberships(permissionGroup.getMembers());
        }
        up.updatePermission(permissionGroup.getGrantedPermissions(), teamId);
    }

    @Override
    public void delete(int permissionGroupId, int teamId) {
        // Child rows are deleted before the group row. Only this team's permission rows are
        // removed, while member rows and the group row go regardless of team.
        databaseAccessor.runInTransaction(connection -> {
            connection.delete(QPermissionGroupPermission.PGP_PERMISSION)
                    .where(QPermissionGroupPermission.PGP_PERMISSION.PERMISSION_GROUP_ID.eq(permissionGroupId), QPermissionGroupPermission.PGP_PERMISSION.TEAM_ID.eq(teamId))
                    .execute();
            connection.delete(QPermissionGroupMember.PGP_MEMBER)
                    .where(QPermissionGroupMember.PGP_MEMBER.PERMISSION_GROUP_ID.eq(permissionGroupId))
                    .execute();
            connection.delete(QPermissionGroup.PGP_GROUP)
                    .where(QPermissionGroup.PGP_GROUP.ID.eq(permissionGroupId))
                    .execute();
            // runInTransaction expects a value from the callback, so the void operation returns
            // null.
            return null;
        });
    }

    @Override
    public void deleteForTeam(int teamId) {
        databaseAccessor.runInTransaction(connection -> {
            // Group ids are collected before the permission rows are deleted, because afterwards
            // they could no longer be found through TEAM_ID. A group holding several keys for the
            // team appears more than once, which the IN clauses below tolerate.
            List<Integer> permissionGroupIds = connection.select(QPermissionGroupPermission.PGP_PERMISSION.PERMISSION_GROUP_ID)
                    .from(QPermissionGroupPermission.PGP_PERMISSION)
                    .where(QPermissionGroupPermission.PGP_PERMISSION.TEAM_ID.eq(teamId))
                    .fetch();

            connection.delete(QPermissionGroupPermission.PGP_PERMISSION)
                    .where(QPermissionGroupPermission.PGP_PERMISSION.TEAM_ID.eq(teamId))
                    .execute();
            // Members are removed for every group that had a permission in this team, non-editable
            // groups included.
            connection.delete(QPermissionGroupMember.PGP_MEMBER)
                    .where(QPermissionGroupMember.PGP_MEMBER.PERMISSION_GROUP_ID.in(permissionGroupIds))
                    .execute();
            // Only editable group rows are deleted; non-editable groups stay, without their
            // members and this team's permissions.
            connection.delete(QPermissionGroup.PGP_GROUP)
                    .where(QPermissionGroup.PGP_GROUP.ID.in(permissionGroupIds), QPermissionGroup.PGP_GROUP.EDITABLE.isTrue())
                    .execute();
            return null;
        });
    }

    @Override
    public void createOrUpdate(PermissionGroup permissionGroup, int teamId) {
        databaseAccessor.runInTransaction(connection -> {
            // The match is by exact name, ignoring any id on the incoming group. querydsl's
            // fetchOne returns null when nothing matches and throws when more than one row
            // matches.
            Integer foundGroupId = connection.select(QPermissionGroup.PGP_GROUP.ID)
                    .from(QPermissionGroup.PGP_GROUP)
                    .where(QPermissionGroup.PGP_GROUP.NAME.eq(permissionGroup.getName()))
                    .fetchOne();
            if (foundGroupId == null) {
                // Create or update runs on the same connection as the lookup, so the name check
                // and the write happen in one transaction.
                create(connection, permissionGroup, teamId);
            } else {
                update(connection, foundGroupId, permissionGroup, teamId);
            }

            return null;
        });
    }

    @Override
    public boolean isNameAvailable(String name) {
        // Counts groups whose name equals the argument exactly; the name is available only when
        // the count is 0.
        return databaseAccessor.runInTransaction(connection -> connection.select(Expressions.ONE)
                .from(QPermissionGroup.PGP_GROUP)
                .where(QPermissionGroup.PGP_GROUP.NAME.eq(name))
                .fetchCount() == 0);
    }

    @Override
    public Optional<PermissionGroup> findPermissionGroupForTeam(String name, int teamId) {
        // For a single team the builder yields one object per matching group, and findAny picks
        // one of them when several groups share the name.
        Collection<PermissionGroup> permissionGroups = getPermissionGroupsForTeam(teamId, QPermissionGroup.PGP_GROUP.NAME.eq(name));
        return permissionGroups.stream().findAny();
    }

    @Override
    public Optional<PermissionGroup> findPermissionGroupForTeam(int permissionGroupId, int teamId) {
        Collection<PermissionGroup> permissionGroups = getPermissionGroupsForTeam(teamId, QPermissionGroup.PGP_GROUP.ID.eq(permissionGroupId));
        return permissionGroups.stream().findAny();
    }

    @Override
    public Collection<PermissionGroup> findPermissionGroupsForTeam(int teamId) {
        // querydsl's where skips null predicates, so passing null applies no extra group filter.
        return getPermissionGroupsForTeam(teamId, null);
    }

    @Override
    public Collection<PermissionGroup> findPermissionGroupsWithPermissionsForTeams(Collection<Integer> teamIds) {
        // The inner join keeps only groups that hold at least one permission in one of teamIds, so
        // non-editable groups without permissions are absent here, unlike in the single-team read.
        // A group with permissions in teams 1 and 2 comes back as two PermissionGroup objects with
        // the same id and members, each carrying that team's permissions.
        return databaseAccessor.runInTransaction(connection -> {
            Collection<Tuple> groupsWithPermissions = connection.select(GROUP_AND_PERMISSION_FIELDS)
                    .from(QPermissionGroup.PGP_GROUP)
                    .innerJoin(QPermissionGroupPermission.PGP_PERMISSION)
                    .on(QPermissionGroup.PGP_GROUP.ID.eq(QPermissionGroupPermission.PGP_PERMISSION.PERMISSION_GROUP_ID))
                    .where(QPermissionGroupPermission.PGP_PERMISSION.TEAM_ID.in(teamIds))
                    .fetch();
            Collection<Tuple> members = getMembers(connection, teamIds, null);
            return buildPermissionGroups(groupsWithPermissions, members, groupsWithPermissions);
        });
    }

    @Override
    public Collection<PermissionGroupPermission> findPermissionsForTeams(String permissionGroupName, Collection<Integer> teamIds) {
        // An empty team list returns at once without querying.
        if (teamIds.isEmpty()) {
            return emptyList();
        }
        // Selects permission rows of the given teams whose group id belongs to a group with the
        // given name.
        return getPermissions(
                QPermissionGroupPermission.PGP_PERMISSION.TEAM_ID.in(teamIds),
                QPermissionGroupPermission.PGP_PERMISSION.PERMISSION_GROUP_ID.in(
                        select(QPermissionGroup.PGP_GROUP.ID).from(QPermissionGroup.PGP_GROUP)
                                .where(QPermissionGroup.PGP_GROUP.NAME.eq(permissionGroupName))));
    }

    @Override
    public Collection<PermissionGroupPermission> findPermissionsForMembers(PermissionGroupMember.Type type, Collection<String> memberKeys) {
        // An empty key list returns at once without querying.
        if (memberKeys.isEmpty()) {
            return emptyList();
        }
        // Returns permission rows of every team for any group that has a member of the given type
        // whose key is in memberKeys.
        return getPermissions(
                QPermissionGroupPermission.PGP_PERMISSION.PERMISSION_GROUP_ID.in(
                        select(QPermissionGroupMember.PGP_MEMBER.PERMISSION_GROUP_ID).from(QPermissionGroupMember.PGP_MEMBER)
                                .where(
                                        QPermissionGroupMember.PGP_MEMBER.TYPE.eq(type.name()),
                                        QPermissionGroupMember.PGP_MEMBER.KEY.in(memberKeys))));
    }

    /**
     * Takes the first built group without checking for an empty result; callers pass the id of a
     * group they have just written on this connection.
     */
    private PermissionGroup getPermissionGroupForTeam(DatabaseConnection connection, int permissionGroupId, int teamId) {
        return getPermissionGroupsForTeam(connection, teamId, QPermissionGroup.PGP_GROUP.ID.eq(permissionGroupId)).iterator().next();
    }

    /**
     * Opens its own transaction; the overload below reuses a caller's connection so a write and
     * its re-read stay in one transaction.
     */
    private Collection<PermissionGroup> getPermissionGroupsForTeam(int teamId, Predicate groupPredicate) {
        return databaseAccessor.runInTransaction(connection -> getPermissionGroupsForTeam(connection, teamId, groupPredicate));
    }

    private Collection<PermissionGroup> getPermissionGroupsForTeam(DatabaseConnection connection, int teamId, Predicate groupPredicate) {
        // The same tuples are passed twice, as groups and as permissions, because each one holds
        // both parts.
        Collection<Tuple> groupsWithPermissions = getPermissionGroupsAndPermissionsForTeam(connection, teamId, groupPredicate);
        Collection<Tuple> members = getMembers(connection, singleton(teamId), groupPredicate);
        return buildPermissionGroups(groupsWithPermissions, members, groupsWithPermissions);
    }

    private Collection<PermissionGroupPermission> getPermissions(Predicate... predicates) {
        return databaseAccessor.runInTransaction(connection -> {
            Collection<Tuple> permissions = connection.select(QPermissionGroupPermission.PGP_PERMISSION.all())
                    .from(QPermissionGroupPermission.PGP_PERMISSION)
                    .where(predicates)
                    .fetch();
            return buildPermissions(permissions);
        });
    }

    private Collection<Tuple> getPermissionGroupsAndPermissionsForTeam(DatabaseConnection connection, int teamId, Predicate groupPredicate) {
        // Left-joins groups to a subquery of only this team's permission rows, aliased as
        // PGP_PERMISSION so the outer ON and WHERE refer to its columns. The WHERE keeps rows that
        // found a permission, plus non-editable groups even when none was found. For team 3, an
        // editable group without a team-3 permission is dropped, while a non-editable one yields a
        // single tuple with null permission columns.
        return connection.select(GROUP_AND_PERMISSION_FIELDS)
                .from(QPermissionGroup.PGP_GROUP)
                .leftJoin(select(QPermissionGroupPermission.PGP_PERMISSION.all())
                        .from(QPermissionGroupPermission.PGP_PERMISSION)
                        .where(QPermissionGroupPermission.PGP_PERMISSION.TEAM_ID.eq(teamId)), QPermissionGroupPermission.PGP_PERMISSION)
                .on(QPermissionGroup.PGP_GROUP.ID.eq(QPermissionGroupPermission.PGP_PERMISSION.PERMISSION_GROUP_ID))
                .where(QPermissionGroupPermission.PGP_PERMISSION.TEAM_ID.isNotNull().or(QPermissionGroup.PGP_GROUP.EDITABLE.isFalse()), groupPredicate)
                .fetch();
    }

    /**
     * Fetches members only of editable groups that hold a permission in one of teamIds, applying
     * groupPredicate inside the group subquery. Non-editable groups therefore always come back
     * with no members.
     */
    private Collection<Tuple> getMembers(DatabaseConnection connection, Collection<Integer> teamIds, Predicate groupPredicate) {
        return connection.select(QPermissionGroupMember.PGP_MEMBER.all())
                .from(QPermissionGroupMember.PGP_MEMBER)
                .where(QPermissionGroupMember.PGP_MEMBER.PERMISSION_GROUP_ID.in(
                        select(QPermissionGroup.PGP_GROUP.ID).from(QPermissionGroup.PGP_GROUP)
                                .where(
                                        QPermissionGroup.PGP_GROUP.EDITABLE.isTrue(),
                                        QPermissionGroup.PGP_GROUP.ID.in(
                                                select(QPermissionGroupPermission.PGP_PERMISSION.PERMISSION_GROUP_ID).from(QPermissionGroupPermission.PGP_PERMISSION)
                                                        .where(QPermissionGroupPermission.PGP_PERMISSION.TEAM_ID.in(teamIds))),
                                        groupPredicate)))
                .fetch();
    }

    /**
     * Removes duplicate groups, then indexes members by group id and permissions by group id and
     * team id. A group with no permission tuples becomes one object with empty permissions;
     * otherwise it yields one object per team. Groups keep the order of their first appearance,
     * while the team order within a group follows a HashMap and is unspecified.
     */
    private Collection<PermissionGroup> buildPermissionGroups(Collection<Tuple> permissionGroups, Collection<Tuple> members, Collection<Tuple> permissions) {
        permissionGroups = getUniquePermissionGroups(permissionGroups);
        Map<Integer, List<Tuple>> membersByGroupId = groupMembersByPermissionGroup(members);
        Map<Integer, Map<Integer, List<Tuple>>> permissionsByGroupIdAndTeamId = groupPermissionsByPermissionGroupAndTeam(permissions);

        List<PermissionGroup> result = Lists.newArrayList();
        for (Tuple permissionGroup : permissionGroups) {
            List<Tuple> membersInGroup = membersByGroupId.getOrDefault(permissionGroup.get(QPermissionGroup.PGP_GROUP.ID), emptyList());
            Map<Integer, List<Tuple>> permissionsInGroup = permissionsByGroupIdAndTeamId.getOrDefault(permissionGroup.get(QPermissionGroup.PGP_GROUP.ID), emptyMap());

            // Reached for non-editable groups whose left join found no permission row for the
            // team.
            if (permissionsInGroup.isEmpty()) {
                result.add(buildPermissionGroup(permissionGroup, membersInGroup, emptyList()));
                continue;
            }

            for (List<Tuple> permissionsInTeam : permissionsInGroup.values()) {
                result.add(buildPermissionGroup(permissionGroup, membersInGroup, permissionsInTeam));
            }
        }
        return result;
    }

    /**
     * A join returns one tuple per permission row, so a group with three keys arrives three times;
     * the LinkedHashMap reduces that to one tuple per id, in order of first appearance.
     */
    private Collection<Tuple> getUniquePermissionGroups(Collection<Tuple> permissionGroups) {
        Map<Integer, Tuple> permissionGroupsById = Maps.newLinkedHashMap();
        for (Tuple tuple : permissionGroups) {
            // make sure to keep only first occurrence (team entry for custom group)
            permissionGroupsById.putIfAbsent(tuple.get(QPermissionGroup.PGP_GROUP.ID), tuple);
        }
        return permissionGroupsById.values();
    }

    /**
     * Insertion-ordered map from group id to that group's member tuples.
     */
    private Map<Integer, List<Tuple>> groupMembersByPermissionGroup(Collection<Tuple> members) {
        Map<Integer, List<Tuple>> membersByGroupId = new LinkedHashMap<>();
        for (Tuple tuple : members) {
            membersByGroupId
                    .computeIfAbsent(tuple.get(QPermissionGroupMember.PGP_MEMBER.PERMISSION_GROUP_ID), i -> Lists.newArrayList())
                    .add(tuple);
        }
        return membersByGroupId;
    }

    /**
     * Builds group id, then team id, then permission tuples. Example: tuples (5,1,view),
     * (5,1,edit), (5,2,view) become {5: {1: [view, edit], 2: [view]}}.
     */
    private Map<Integer, Map<Integer, List<Tuple>>> groupPermissionsByPermissionGroupAndTeam(Collection<Tuple> permissions) {
        Map<Integer, Map<Integer, List<Tuple>>> permissionsByGroupIdAndTeamId = Maps.newHashMap();
        for (Tuple tuple : permissions) {
            // Null group ids come from left-join rows of non-editable groups without a permission;
            // they are skipped so such groups get empty permissions.
            if (tuple.get(QPermissionGroupPermission.PGP_PERMISSION.PERMISSION_GROUP_ID) == null) {
                continue;
            }
            permissionsByGroupIdAndTeamId
                    .computeIfAbsent(tuple.get(QPermissionGroupPermission.PGP_PERMISSION.PERMISSION_GROUP_ID), i -> Maps.newHashMap())
                    .computeIfAbsent(tuple.get(QPermissionGroupPermission.PGP_PERMISSION.TEAM_ID), i -> Lists.newArrayList())
                    .add(tuple);
        }
        return permissionsByGroupIdAndTeamId;
    }

    /**
     * isEditable throws IllegalStateException when the stored EDITABLE column is null.
     */
    private PermissionGroup buildPermissionGroup(Tuple permissionGroup, Collection<Tuple> members, Collection<Tuple> permissions) {
        return new PermissionGroup.Builder()
                .withId(permissionGroup.get(QPermissionGroup.PGP_GROUP.ID))
                .withName(permissionGroup.get(QPermissionGroup.PGP_GROUP.NAME))
                .withEditable(isEditable(permissionGroup))
                .withMembers(buildMembers(members))
                .withPermissions(buildPermissions(permissions))
                .build();
    }

    /**
     * Collected into a set, so member tuples equal under PermissionGroupMember's equals appear
     * once.
     */
    private Collection<PermissionGroupMember> buildMembers(Collection<Tuple> members) {
        return members.stream().map(this::buildMember).collect(Collectors.toSet());
    }

    private PermissionGroupMember buildMember(Tuple tuple) {
        // The stored TYPE string must match an enum constant name; Enum.valueOf throws
        // IllegalArgumentException otherwise.
        return new PermissionGroupMember(
                PermissionGroupMember.Type.valueOf(tuple.get(QPermissionGroupMember.PGP_MEMBER.TYPE)),
                tuple.get(QPermissionGroupMember.PGP_MEMBER.KEY)
        );
    }

    /**
     * Tuples with a null team id are dropped first, so the notNull that follows does not throw for
     * them. Equal permissions collapse in the resulting set.
     */
    private Collection<PermissionGroupPermission> buildPermissions(Collection<Tuple> permissions) {
        return permissions.stream()
                .filter(t -> t.get(QPermissionGroupPermission.PGP_PERMISSION.TEAM_ID) != null)
                .map(t -> new PermissionGroupPermission(
                        t.get(QPermissionGroupPermission.PGP_PERMISSION.KEY),
                        notNull(t.get(QPermissionGroupPermission.PGP_PERMISSION.TEAM_ID))))
                .collect(Collectors.toSet());
    }

    private boolean isEditable(Tuple permissionGroup) {
        return notNull(permissionGroup.get(QPermissionGroup.PGP_GROUP.EDITABLE));
    }

    /**
     * Turns an unexpected null into IllegalStateException and returns the value unchanged
     * otherwise; used for generated keys, flags and team ids.
     */
    private <T> T notNull(T nullable) {
        if (nullable == null) {
            throw new IllegalStateException("Unexpected null value");
        }
        return nullable;
    }

    /**
     * Converts the SystemTime reading to a java.util.Date for the UPDATED_AT columns.
     */
    private Date now() {
        return systemTime.currentSystemTime().toDate();
    }

    /**
     * Non-static inner class so it can call the outer buildMember. Each instance is bound to one
     * group id, one timestamp and one connection, and is used only within the transaction that
     * owns that connection.
     */
    class PgpUpdater {

        private final int permissionGroupId;
        private final Date now;
        private final DatabaseConnection connection;

        public PgpUpdater(int permissionGroupId, Date now, DatabaseConnection connection) {
            this.permissionGroupId = permissionGroupId;
            this.now = now;
            this.connection = connection;
        }

        /**
         * Diffs the stored members against the incoming ones. Example: stored {USER:a, USER:b},
         * incoming {USER:b, GROUP:c} deletes USER:a, inserts GROUP:c and leaves USER:b untouched.
         */
        void updateMemberships(Collection<PermissionGroupMember> members) {
            List<PermissionGroupMember> currentMembers = connection.select(
                    QPermissionGroupMember.PGP_MEMBER.TYPE,
                    QPermissionGroupMember.PGP_MEMBER.KEY)
                    .from(QPermissionGroupMember.PGP_MEMBER)
                    .where(QPermissionGroupMember.PGP_MEMBER.PERMISSION_GROUP_ID.eq(permissionGroupId))
                    .fetch()
                    .stream().map(DefaultPermissionGroupRepository.this::buildMember)
                    .collect(Collectors.toList());

            // Stored members absent from the incoming collection, compared with
            // PermissionGroupMember's equals.
            Set<PermissionGroupMember> membersToRemove = newHashSet(currentMembers);
            membersToRemove.removeAll(members);
            if (!membersToRemove.isEmpty()) {
                // Members to delete are grouped by type so that one condition per type can match
                // all of its keys.
                Map<PermissionGroupMember.Type, List<PermissionGroupMember>> membersByType = membersToRemove.stream()
                        .collect(Collectors.groupingBy(PermissionGroupMember::getMemberType));

                // Ends up as (TYPE=t1 AND KEY IN keys1) OR (TYPE=t2 AND KEY IN keys2) and so on,
                // one term per type present.
                BooleanBuilder memberPredicate = new BooleanBuilder();
                membersByType.forEach((type, membersOfType) -> {
                    List<String> keys = membersOfType.stream()
                            .map(PermissionGroupMember::getMemberKey).collect(Collectors.toList());
                    memberPredicate.or(QPermissionGroupMember.PGP_MEMBER.TYPE.eq(type.name()).and(QPermissionGroupMember.PGP_MEMBER.KEY.in(keys)));
                });

                // The delete is additionally limited to this group's id, so equal members of other
                // groups are kept.
                connection.delete(QPermissionGroupMember.PGP_MEMBER)
                        .where(QPermissionGroupMember.PGP_MEMBER.PERMISSION_GROUP_ID.eq(permissionGroupId), memberPredicate)
                        .execute();
            }

            // Incoming members that are not stored yet; each is inserted separately.
            Set<PermissionGroupMember> membersToAdd = newHashSet(members);
            membersToAdd.removeAll(currentMembers);

            for (PermissionGroupMember member : membersToAdd) {
                createMember(member);
            }
        }

        /**
         * Only granted permissions whose team id equals teamId count; others are ignored. Example:
         * granted {(view,1), (edit,2)} with teamId 1 gives the keys {view}, so only rows for group
         * and team 1 are compared and changed.
         */
        void updatePermission(Collection<PermissionGroupPermission> grantedPermissions, int teamId) {
            Set<String> permissionKeys = grantedPermissions.stream()
                    .filter(permission -> permission.getTeamId() == teamId)
                    .map(PermissionGroupPermission::getKey)
                    .collect(Collectors.toSet());

            // Stored keys for this group and team only; rows of other teams are never read or
            // touched here.
            List<String> currentPermissions = connection.select(QPermissionGroupPermission.PGP_PERMISSION.KEY)
                    .from(QPermissionGroupPermission.PGP_PERMISSION)
                    .where(
                            QPermissionGroupPermission.PGP_PERMISSION.PERMISSION_GROUP_ID.eq(permissionGroupId),
                            QPermissionGroupPermission.PGP_PERMISSION.TEAM_ID.eq(teamId)
                    )
                    .fetch();

            Set<String> permissionsToRemove = newHashSet(currentPermissions);
            permissionsToRemove.removeAll(permissionKeys);
            // Removes stored keys that are no longer granted, limited to this group and team.
            connection.delete(QPermissionGroupPermission.PGP_PERMISSION)
                    .where(
                            QPermissionGroupPermission.PGP_PERMISSION.PERMISSION_GROUP_ID.eq(permissionGroupId),
                            QPermissionGroupPermission.PGP_PERMISSION.TEAM_ID.eq(teamId),
                            QPermissionGroupPermission.PGP_PERMISSION.KEY.in(permissionsToRemove)
                    )
                    .execute();

            // Granted keys not stored yet; unchanged keys keep their existing rows and UPDATED_AT
            // values.
            Set<String> permissionsToAdd = newHashSet(permissionKeys);
            permissionsToAdd.removeAll(currentPermissions);

            // Each new key becomes one row stamped with the shared timestamp.
            for (String permission : permissionsToAdd) {
                connection
                        .insert(QPermissionGroupPermission.PGP_PERMISSION)
                        .set(QPermissionGroupPermission.PGP_PERMISSION.TEAM_ID, teamId)
                        .set(QPermissionGroupPermission.PGP_PERMISSION.KEY, permission)
                        .set(QPermissionGroupPermission.PGP_PERMISSION.UPDATED_AT, now)
                        .set(QPermissionGroupPermission.PGP_PERMISSION.PERMISSION_GROUP_ID, permissionGroupId)
                        .execute();
            }
        }

        /**
         * Stores the member type as its enum name, the form buildMember reads back with valueOf.
         */
        private void createMember(PermissionGroupMember member) {
            connection
                    .insert(QPermissionGroupMember.PGP_MEMBER)
                    .set(QPermissionGroupMember.PGP_MEMBER.TYPE, member.getMemberType().name())
                    .set(QPermissionGroupMember.PGP_MEMBER.KEY, member.getMemberKey())
                    .set(QPermissionGroupMember.PGP_MEMBER.UPDATED_AT, now)
                    .set(QPermissionGroupMember.PGP_MEMBER.PERMISSION_GROUP_ID, permissionGroupId)
                    .execute();
        }
    }
}
