/*
 * Filter for searching the user index: users by key or name, roles and teams by id or name, a date
 * range, the team ids the searcher is limited to, and a nullTeamId flag. Instances are normally
 * made through the nested Builder, which stores its own copy of each set passed in, so later
 * changes to the caller's sets do not reach the query. A null set stays null, and the checks here
 * treat null and empty alike as no filter.
 */
package com.pridedor.team.indexing;

import com.google.common.collect.Sets;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.platform.api.user.TempoUser;

import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.LocalDate;

public class IndexQuery {

    private Set<String> userKeys;
    private Set<String> userNames;
    private LocalDateRange dateRange;
    private Set<Integer> roleIds;
    private Set<String> roleNames;
    private Set<Integer> teamIds;
    private Set<String> teamNames;
    private Set<Integer> restrictedTeamIds;
    private Boolean nullTeamId;

    /**
     * The no-argument form leaves every field null, dateRange included; only the Builder path
     * starts from an unbounded range.
     */
    public IndexQuery() {}

    /**
     * Fields are taken by reference, but each builder with-method stores a fresh set, so calling
     * it again on the same builder does not change a query already built.
     */
    public IndexQuery(Builder builder) {
        this.userKeys = builder.userKeys;
        this.userNames = builder.userNames;
        this.roleIds = builder.roleIds;
        this.roleNames = builder.roleNames;
        this.teamIds = builder.teamIds;
        this.teamNames = builder.teamNames;
        this.dateRange = builder.dateRange;
        this.restrictedTeamIds = builder.restrictedTeamIds;
        this.nullTeamId = builder.nullTeamId;
    }

    public Set<String> getUserKeys() {
        return userKeys;
    }

    public Set<String> getUserNames() {
        return userNames;
    }

    public Set<String> getRoleNames() {
        return roleNames;
    }

    public Set<Integer> getRoleIds() {
        return roleIds;
    }

    public LocalDateRange getDateRange() {
        return dateRange;
    }

    /**
     * The start is inclusive and the end exclusive, so a range ending on day D covers dates up to
     * the day before D.
     */
    public LocalDate getFromDate() {
        return getDateRange().getStartInclusive();
    }

    public LocalDate getToDate() {
        return getDateRange().getEndExclusive();
    }

    public Set<Integer> getTeamIds() {
        return teamIds;
    }

    public Set<String> getTeamNames() {
        return teamNames;
    }

    public Set<Integer> getRestrictedTeamIds() {
        return restrictedTeamIds;
    }

    public Boolean getNullTeamId() {
        return nullTeamId;
    }

    /**
     * True only when all six user, role and team filters are null or empty; the date range,
     * restrictedTeamIds and nullTeamId are ignored. For example, teamIds set to an empty set with
     * the rest null still gives true.
     */
    public boolean isNotQueryingByUsers() {
        return CollectionUtils.isEmpty(userKeys) && CollectionUtils.isEmpty(userNames) && CollectionUtils.isEmpty(roleIds) && CollectionUtils.isEmpty(roleNames) && CollectionUtils.isEmpty(teamIds) && CollectionUtils.isEmpty(teamNames);
    }

    /**
     * Matches when the user's key is in userKeys or the username is in userNames; a null set never
     * matches, so a query without both filters returns false.
     */
    public boolean isRestrictedByUser(TempoUser user) {
        return isRestrictedByUserKey(user.getKey()) || isRestrictedByUsername(user.getUsername());
    }

    private boolean isRestrictedByUserKey(String userKey) {
        return userKeys != null && userKeys.contains(userKey);
    }

    private boolean isRestrictedByUsername(String userName) {
        return userNames != null && userNames.contains(userName);
    }

    public static class Builder {

        private Set<String> userKeys;
        private Set<String> userNames;
        private Set<Integer> roleIds;
        private Set<String> roleNames;
        /**
         * Starts unbounded so a query built without withDateRange still has a range object.
         */
        private LocalDateRange dateRange = LocalDateRange.unbounded();
        private Set<Integer> teamIds;
        private Set<String> teamNames;
        private Set<Integer> restrictedTeamIds;
        private Boolean nullTeamId;

        public static Builder anIndexQuery() {
            return new Builder();
        }

        /**
         * Every set-taking with-method keeps null as null and otherwise stores a new HashSet copy
         * of the input.
         */
        public Builder withUserKeys(Set<String> userKeys) {
            this.userKeys = nullOrNewStringSet(userKeys);
            return this;
        }

        public Builder withUserNames(Set<String> userNames) {
            this.userNames = nullOrNewStringSet(userNames);
            return this;
        }

        public Builder withRoleIds(Set<Integer> roleIds) {
            this.roleIds = nullOrNewIntegerSet(roleIds);
            return this;
        }

        public Builder withRoleNames(Set<String> roleNames) {
            this.roleNames = nullOrNewStringSet(roleNames);
            return this;
        }

        /**
         * Unlike the set filters, the range is stored as given, so passing null replaces the
         * unbounded default with null.
         */
        public Builder withDateRange(LocalDateRange dateRange) {
            this.dateRange = dateRange;
            return this;
        }

        public Builder withTeamIds(Set<Integer> teamIds) {
            this.teamIds = nullOrNewIntegerSet(teamIds);
            return this;
        }

        public Builder withTeamNames(Set<String> teamNames) {
            this.teamNames = nullOrNewStringSet(teamNames);
            return this;
        }

        public Builder withRestrictedTeamIds(Set<Integer> restrictedTeamIds) {
            this.restrictedTeamIds = nullOrNewIntegerSet(restrictedTeamIds);
            return this;
        }

        public Builder withNullTeamId(Boolean nullTeamId) {
            this.nullTeamId = nullTeamId;
            return this;
        }

        public IndexQuery build() {
            return new IndexQuery(this);
        }

    }

    /**
     * Returns null for null input, otherwise a new HashSet with the same elements, detached from
     * the caller's set.
     */
    private static Set<String> nullOrNewStringSet(Set<String> input) {
        return (input == null) ? null : Sets.newHashSet(input);
    }

    private static Set<Integer> nullOrNewIntegerSet(Set<Integer> input) {
        return (input == null) ? null : Sets.newHashSet(input);
    }

}
