/*
 * Keeps the USER_INDEX table of UserIndexEntity rows in step with UserIndexRow values through the
 * injected ActiveObjects instance, which is the only state the methods share besides a stateless
 * entity-to-row converter. Writes copy row fields into entity columns after replacing the row's
 * date range via UserIndexRow.withAbsolutesIfNull, and updateRow falls back to createRow when no
 * entity has the row's unique key. Reads hand the IndexQuery to UserIndexAOQuery for a WHERE
 * fragment with ordered parameters, then stream matches back into new UserIndexRow objects.
 * Database failures in most methods are caught, logged as a warning and reported as false or not
 * at all; deleteTeamRows lets them propagate.
 */
package com.pridedor.team.indexing.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.core.utils.DBUtils;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.indexing.IndexQuery;
import com.pridedor.team.indexing.UserIndexRow;

import java.util.List;

import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.EntityStreamCallback;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AoUserIndexServiceImpl
        implements AoUserIndexService {

    private static final Logger LOGGER = Logger.getLogger(AoUserIndexServiceImpl.class);

    /**
     * Single gateway for every find, create, stream and delete below; set once in the constructor
     * and never replaced.
     */
    private final ActiveObjects ao;

    @Autowired
    public AoUserIndexServiceImpl(final ActiveObjects ao) {
        this.ao = ao;
    }

    @Override
    public void createRow(final UserIndexRow row) {
        // The null check sits outside the try, so a null row throws to the caller instead of being
        // logged and swallowed like the database errors below.
        if (row == null) {
            throw new IllegalArgumentException("Object row must not be null.");
        }
        // FROM_DATE and TO_DATE are NotNull in the entity, so the range goes through
        // withAbsolutesIfNull before its dates are written.
        final LocalDateRange dateRange = UserIndexRow.withAbsolutesIfNull(row.getDateRange());
        try {
            // ID is not passed, so ActiveObjects assigns it; each column is addressed by its
            // Columns enum name, so the enum names must match the real column names.
            ao.create(UserIndexEntity.class,
                      new DBParam(UserIndexEntity.Columns.UNIQUE_KEY.name(), row.getUniqueKey()),
                      new DBParam(UserIndexEntity.Columns.USER_KEY.name(), row.getUserKey()),
                      new DBParam(UserIndexEntity.Columns.USER_NAME.name(), row.getUserName()),
                      new DBParam(UserIndexEntity.Columns.DISPLAY_NAME.name(), row.getDisplayName()),
                      new DBParam(UserIndexEntity.Columns.ACTIVE.name(), row.isActive()),
                      new DBParam(UserIndexEntity.Columns.EMAIL.name(), row.getEmail()),
                      new DBParam(UserIndexEntity.Columns.ROLE_ID.name(), row.getRoleId()),
                      new DBParam(UserIndexEntity.Columns.ROLE_NAME.name(), row.getRoleName()),
                      new DBParam(UserIndexEntity.Columns.TEAM_ID.name(), row.getTeamId()),
                      new DBParam(UserIndexEntity.Columns.TEAM_NAME.name(), row.getTeamName()),
                      new DBParam(UserIndexEntity.Columns.FROM_DATE.name(), dateRange.getStartInclusive().toDate()),
                      new DBParam(UserIndexEntity.Columns.TO_DATE.name(), dateRange.getEndExclusive().toDate()),
                      new DBParam(UserIndexEntity.Columns.MEMBERSHIP_ID.name(), row.getMembershipId()));
        } catch (Exception e) {
            // A failed insert leaves no trace but this warning; the method returns nothing, so the
            // caller cannot tell whether the row exists.
            LOGGER.warn("Update index failed due to: Not able to create index row. A manual re-index is recommended.", e);
        }
    }

    @Override
    public void updateRow(final UserIndexRow row) {
        if (row == null) {
            throw new IllegalArgumentException("Object row must not be null.");
        }
        final LocalDateRange dateRange = UserIndexRow.withAbsolutesIfNull(row.getDateRange());
        try {
            // An absent unique key turns the update into an insert, and any failure inside
            // createRow is caught and logged there, not here.
            final UserIndexEntity entity = getEntity(row.getUniqueKey());
            if (entity == null) {
                createRow(row);
                return;
            }
            // UNIQUE_KEY, USER_KEY and MEMBERSHIP_ID keep their stored values; only the fields set
            // below are overwritten.
            entity.setUserName(row.getUserName());
            entity.setDisplayName(row.getDisplayName());
            entity.setActive(row.isActive());
            entity.setEmail(row.getEmail());
            entity.setRoleId(row.getRoleId());
            entity.setRoleName(row.getRoleName());
            entity.setTeamId(row.getTeamId());
            entity.setTeamName(row.getTeamName());
            entity.setFromDate(dateRange.getStartInclusive().toDate());
            entity.setToDate(dateRange.getEndExclusive().toDate());
            // ActiveObjects setters only change the entity object, so without save none of the new
            // values reach the table.
            entity.save();
        } catch (Exception e) {
            LOGGER.warn("Update index failed due to: Not able to update index row. A manual re-index is recommended.", e);
        }
    }

    @Override
    public boolean updateRowsOnUserUpdate(final TempoUser user) {
        // A null user returns false without touching the database.
        if (user == null) {
            return false;
        }
        // Passing the username means USER_NAME is rewritten too, unlike the public three-argument
        // overload.
        return updateRowsOnUserUpdate(user.getKey(), user.getDisplayName(), user.getEmail(), user.getUsername());
    }

    @Override
    public boolean updateRowsOnUserUpdate(final String userKey, final String displayName, final String email) {
        // For example, userKey "u1", displayName "A", email null: every row with USER_KEY "u1"
        // gets DISPLAY_NAME "A" and EMAIL null, while USER_NAME stays as stored because username
        // is null.
        return updateRowsOnUserUpdate(userKey, displayName, email, null);
    }

    /**
     * Each matching row is saved on its own; an exception stops the loop and returns false, and
     * rows already saved are not undone by this method.
     */
    private boolean updateRowsOnUserUpdate(final String userKey, final String displayName, final String email, final String username) {
        try {
            // No matching rows yields an empty array, so the loop does nothing and the method
            // still returns true.
            UserIndexEntity[] entities = ao.find(UserIndexEntity.class,
                                                 Query.select().where(UserIndexEntity.Columns.USER_KEY + " = ?", userKey));
            for (UserIndexEntity entity : entities) {
                // Only the username is guarded against null; displayName and email are written
                // even when null.
                if (username != null) {
                    entity.setUserName(username);
                }
                entity.setDisplayName(displayName);
                entity.setEmail(email);
                entity.save();
            }
        } catch (Exception e) {
            LOGGER.warn("Update index failed due to: updateRowsOnUserUpdate failed. A manual re-index is recommended.", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean updateRowsOnRoleNameChange(final String newName, final String oldName) {
        try {
            // Found, not streamed: streamed entities are read-only, so their setters throw.
            for (UserIndexEntity entity : ao.find(UserIndexEntity.class, Query.select(StringUtils.join(UserIndexEntity.Columns.values(), ","))
                                                  .where(UserIndexEntity.Columns.ROLE_NAME + " = ?", oldName))) {
                entity.setRoleName(newName);
                entity.save();
            }
        } catch (Exception e) {
            LOGGER.warn("Update index failed due to: updateRowsOnRoleNameChange failed. A manual re-index is recommended.", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteRow(final String uniqueKey) {
        try {
            final UserIndexEntity entity = getEntity(uniqueKey);
            // A key with no row returns false, the same value as a failed delete.
            if (entity == null) {
                return false;
            }
            ao.delete(entity);
        } catch (Exception e) {
            LOGGER.warn("Update index failed due to: Not able to delete index row. A manual re-index is recommended.", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean deleteRows(final String userKey) {
        try {
            // All of the user's rows are found first and then removed in one delete call; no
            // matches means nothing is deleted and true is returned.
            final UserIndexEntity[] entities = ao.find(UserIndexEntity.class,
                                                       Query.select().where(UserIndexEntity.Columns.USER_KEY + " = ?", userKey));
            if (entities != null) {
                ao.delete(entities);
            }
        } catch (Exception e) {
            LOGGER.warn("Update index failed due to: Not able to delete index row(s). A manual re-index is recommended.", e);
            return false;
        }
        return true;
    }

    @Override
    public void deleteTeamRows(final int teamId) {
        // Not wrapped in a try, so a database error reaches the caller instead of being logged; no
        // value reports how many rows went.
        ao.deleteWithSQL(UserIndexEntity.class, UserIndexEntity.Columns.TEAM_ID.name() + " = ?", teamId);
    }

    @Override
    public boolean deleteAll() {
        try {
            // Every USER_INDEX row is removed through the shared DBUtils helper; any exception
            // becomes a logged warning and false.
            DBUtils.deleteAllFromAOTable(ao, UserIndexEntity.class);
        } catch (Exception e) {
            LOGGER.warn("Update index failed due to: Not able to delete index row(s). A manual re-index is recommended.", e);
            return false;
        }
        return true;
    }

    @Override
    public List<UserIndexRow> getRows(@Nullable final IndexQuery indexQuery) {
        // A null query yields an empty list rather than every row.
        if (indexQuery == null) {
            return Lists.newArrayList();
        }
        // UserIndexAOQuery always ends its fragment with the date-overlap test, so every search is
        // limited to rows whose period overlaps the query's range.
        final UserIndexAOQuery query = new UserIndexAOQuery(indexQuery);
        return streamIndexRows(query.getQueryString(), query.getQueryParams());
    }

    private List<UserIndexRow> streamIndexRows(String queryString, Object[] parameters) {
        // The explicit column list from the Columns enum makes the stream load every field that
        // entityToIndexRow reads, ID included.
        Query search = Query.select(StringUtils.join(UserIndexEntity.Columns.values(), ",")).from(UserIndexEntity.class);
        search = search.where(queryString, parameters);
        final List<UserIndexRow> indexRows = Lists.newArrayList();
        // Rows are appended in the order the stream delivers them; the query sets no ORDER BY, so
        // callers get no fixed order.
        ao.stream(UserIndexEntity.class, search, new EntityStreamCallback<UserIndexEntity, Integer>() {
            @Override
            public void onRowRead(final UserIndexEntity entity) {
                indexRows.add(entityToIndexRow.apply(entity));
            }
        });
        return indexRows;
    }

    /**
     * Rebuilds the date range as end-exclusive from FROM_DATE and TO_DATE, matching how createRow
     * and updateRow store start-inclusive and end-exclusive dates; a null entity maps to null.
     */
    private final Function<UserIndexEntity, UserIndexRow> entityToIndexRow = new Function<UserIndexEntity, UserIndexRow>() {
        @Override
        public UserIndexRow apply(final UserIndexEntity entity) {
            if (entity != null) {
                return UserIndexRow.Builder.aUserIndexRow()
                        .withId(entity.getID())
                        .withUniqueKey(entity.getUniqueKey())
                        .withUserKey(entity.getUserKey())
                        .withUserName(entity.getUserName())
                        .withDisplayName(entity.getDisplayName())
                        .withIsActive(entity.isActive())
                        .withEmail(entity.getEmail())
                        .withRoleId(entity.getRoleId())
                        .withRoleName(entity.getRoleName())
                        .withTeamId(entity.getTeamId())
                        .withTeamName(entity.getTeamName())
                        .withDateRange(LocalDateRange.withEndExclusive(entity.getFromDate(), entity.getToDate()))
                        .withMembershipId(entity.getMembershipId())
                        .build();
            }
            return null;
        }
    };

    /**
     * When several rows share a unique key, the first one returned is used, with no ordering
     * imposed; no match gives null.
     */
    private UserIndexEntity getEntity(final String uniqueKey) {
        final UserIndexEntity[] entity = ao.find(UserIndexEntity.class,
                                                 Query.select(StringUtils.join(UserIndexEntity.Columns.values(), ","))
                                                      .where(UserIndexEntity.Columns.UNIQUE_KEY + " = ?", uniqueKey));
        return entity.length > 0 ? entity[0] : null;
    }

}
