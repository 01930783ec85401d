package com.pridedor.pgp;

import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.pgp.services.TeamMemberships;

import java.util.Collection;

import org.joda.time.LocalDate;

/**
 * For one holder, records which team memberships each permission covers. The userKey parameters
 * name the member being checked, not the holder. A member is covered when they belong, within the
 * dates, to a team where the holder has the permission.
 */
public interface UserMemberPermissions {

    /**
     * @param userKey
     * @param permission
     * @return {@code true} if the user has the given permission anytime over any of their members,
     * {@code false} otherwise.
     */
    boolean hasPermissionForUser(String userKey, TempoPermission permission);

    /**
     * @param userKey
     * @param permission
     * @return {@code true} if the user has the given permission right now over any of their members,
     * {@code false} otherwise.
     */
    boolean hasPermissionForUserNow(String userKey, TempoPermission permission);

    /**
     * @param userKey
     * @param permission
     * @param date
     * @return {@code true} if the user has the given permission for the given date over any of their members,
     * {@code false} otherwise.
     * @throws IllegalArgumentException if date is {@code null}.
     */
    boolean hasPermissionForUser(String userKey, TempoPermission permission, LocalDate date);

    /**
     * @param userKey
     * @param permission
     * @param dateRange
     * @return {@code true} if the user has the given permission over ALL dates in the range over any of their
     * members, {@code false} otherwise.
     * @throws IllegalArgumentException if date is {@code null}.
     */
    boolean hasPermissionForUser(String userKey, TempoPermission permission, LocalDateRange dateRange);

    /**
     * @param permission
     * @param dateRange
     * @return The keys of all the members of this user for whom the given permission is granted within the specified
     * date range.
     */
    Collection<String> getMemberKeysCoveredByPermission(TempoPermission permission, LocalDateRange dateRange);

    /**
     * @param permission
     * @param dateRange
     * @return The team-member pairs covered by the given permission during the given date range.
     */
    TeamMemberships getMembershipsCoveredByPermission(TempoPermission permission, LocalDateRange dateRange);

}
