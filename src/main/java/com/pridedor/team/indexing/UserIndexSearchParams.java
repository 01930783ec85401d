/*
 * Collects user-index search filters through chained with-setters and turns them into an
 * IndexQuery builder. Each set setter stores a fresh HashSet copy of its argument, or an empty set
 * on null, so the getters never return null and later changes to the caller's set do not reach
 * this object. toIndexQueryBuilder expands group names into the keys of their active users through
 * the GroupRepository and merges them with the explicit user keys. It then forwards those keys,
 * the user, role and team filters and a from/to date range. The paging values startAt and
 * maxResults are only carried here; the builder never receives them.
 */
package com.pridedor.team.indexing;

import com.google.common.collect.Sets;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.platform.api.user.GroupRepository;
import com.pridedor.platform.api.user.TempoUser;

import java.util.Collection;
import java.util.Set;

public class UserIndexSearchParams {
    /**
     * Starts empty, so a getter called without a matching with-call returns an empty set rather
     * than null.
     */
    private Set<String> userKeys = Sets.newHashSet();

    private Set<String> userNames = Sets.newHashSet();

    private Set<String> groupNames = Sets.newHashSet();

    private Set<String> roleNames = Sets.newHashSet();

    private Set<Integer> roleIds = Sets.newHashSet();

    private Set<String> teamNames = Sets.newHashSet();

    private Set<Integer> teamIds = Sets.newHashSet();

    /**
     * Raw date strings, never parsed or checked here; UserIndexSearchServiceImpl.getUserInfo
     * validates them before it builds a query.
     */
    private String from;
    private String to;

    /**
     * startAt is used as a zero-based offset and maxResults as the page size by
     * UserIndexSearchServiceImpl.getUserInfoFromRows. Left at its default of 0, maxResults gives
     * an empty page: with 7 results and startAt 0 the slice is subList(0, 0).
     */
    private int startAt;
    private int maxResults;

    public Set<String> getUserKeys() {
        return userKeys;
    }

    public Set<String> getUserNames() {
        return userNames;
    }

    public Set<String> getGroupNames() {
        return groupNames;
    }

    public Set<String> getRoleNames() {
        return roleNames;
    }

    public Set<Integer> getRoleIds() {
        return roleIds;
    }

    public Set<String> getTeamNames() {
        return teamNames;
    }

    public Set<Integer> getTeamIds() {
        return teamIds;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public int getStartAt() {
        return startAt;
    }

    public int getMaxResults() {
        return maxResults;
    }

    /**
     * The stored set is a copy, so adding to the caller's set afterwards does not change the
     * filter.
     */
    public UserIndexSearchParams withUserKeys(Set<String> userKeys) {
        this.userKeys = safeStringSet(userKeys);
        return this;
    }

    public UserIndexSearchParams withUserNames(Set<String> userNames) {
        this.userNames = safeStringSet(userNames);
        return this;
    }

    public UserIndexSearchParams withGroupNames(Set<String> groupNames) {
        this.groupNames= safeStringSet(groupNames);
        return this;
    }

    public UserIndexSearchParams withRoleNames(Set<String> roleNames) {
        this.roleNames = safeStringSet(roleNames);
        return this;
    }

    public UserIndexSearchParams withRoleIds(Set<Integer> roleIds) {
        this.roleIds = safeIntegerSet(roleIds);
        return this;
    }

    public UserIndexSearchParams withTeamNames(Set<String> teamNames) {
        this.teamNames = safeStringSet(teamNames);
        return this;
    }

    public UserIndexSearchParams withTeamIds(Set<Integer> teamIds) {
        this.teamIds = safeIntegerSet(teamIds);
        return this;
    }

    /**
     * Stored as given, with no parsing and no null or blank check.
     */
    public UserIndexSearchParams withFrom(String from) {
        this.from = from;
        return this;
    }

    public UserIndexSearchParams withTo(String to) {
        this.to = to;
        return this;
    }

    public UserIndexSearchParams withStartAt(int startAt) {
        this.startAt = startAt;
        return this;
    }

    public UserIndexSearchParams withMaxResults(int maxResults) {
        this.maxResults = maxResults;
        return this;
    }

    /**
     * Each group name costs one repository call. A user found in several groups is kept once,
     * because the keys collect in a set.
     */
    public IndexQuery.Builder toIndexQueryBuilder(GroupRepository groupRepository) {
        Set<String> groupUserKeys = Sets.newHashSet();
        if(!getGroupNames().isEmpty()) {
            for(String groupName : getGroupNames()) {
                Collection<TempoUser> usersInGroup = groupRepository.getActiveUsersInGroup(groupName);
                for(TempoUser user : usersInGroup) {
                    groupUserKeys.add(user.getKey());
                }
            }
        }
        // getUserKeys returns this object's own set, so addAll puts the group members into it.
        // After this call getUserKeys also includes them, and a second call builds from the
        // enlarged set.
        Set<String> userKeys = getUserKeys();
        userKeys.addAll(groupUserKeys);
        // The from/to strings become an end-inclusive LocalDateRange. Group names are not passed
        // on, because they have already been turned into user keys above.
        return IndexQuery.Builder
                .anIndexQuery()
                .withUserKeys(userKeys)
                .withUserNames(getUserNames())
                .withDateRange(LocalDateRange.withEndInclusive(getFrom(), getTo()))
                .withRoleIds(getRoleIds())
                .withRoleNames(getRoleNames())
                .withTeamIds(getTeamIds())
                .withTeamNames(getTeamNames());
    }

    /**
     * Null becomes an empty set; anything else is copied, so the field never aliases the argument.
     */
    private static Set<String> safeStringSet(Set<String> input) {
        return input == null ? Sets.newHashSet() : Sets.newHashSet(input);
    }

    private static Set<Integer> safeIntegerSet(Set<Integer> input) {
        return input == null ? Sets.newHashSet() : Sets.newHashSet(input);
    }
}
