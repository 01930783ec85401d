package com.pridedor.team.indexing.ao;

import com.google.common.base.Functions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.team.indexing.IndexQuery;
import com.pridedor.team.indexing.UserIndexRow;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Builds an Active Objects WHERE clause and its positional parameters from an IndexQuery.
 * Placeholders and parameters are appended in the same sequence, so their order always matches.
 */
public class UserIndexAOQuery {

    private static final String AND = " AND ";
    private static final String OR = " OR ";

    private String queryString;
    private Object[] queryParams;

    public UserIndexAOQuery(final IndexQuery indexQuery) {
        final Pair<String, Object[]> pair = constructQueryStringAndParams(indexQuery);
        this.queryString = pair.getLeft();
        this.queryParams = pair.getRight();
    }

    public String getQueryString() {
        return queryString;
    }

    public Object[] getQueryParams() {
        return queryParams;
    }

    /**
     * Every clause except the date overlap ends with " AND ". The date clause is always appended
     * last, so the string never ends with a dangling AND.
     */
    private Pair<String, Object[]> constructQueryStringAndParams(final IndexQuery query) {
        final List<Object> params = Lists.newArrayList();
        final StringBuilder sb = new StringBuilder();

        // Example with user keys and team ids both set: "((USER_KEY IN (?)) OR (TEAM_ID IN (?,
        // ?))) AND ((TO_DATE > ?) AND (FROM_DATE < ?))" with four parameters.
        final Map<String, Set<?>> userValues = getUserValueMap(query);
        final Map<String, Set<?>> roleValues = getRoleValueMap(query);
        final Map<String, Set<?>> teamValues = getTeamValueMap(query);

        if (MapUtils.isNotEmpty(userValues)) {
            if (MapUtils.isNotEmpty(teamValues)) {
                // User and team filters are OR-ed together, so they are wrapped in one pair of
                // parentheses. Without it, the following AND would bind only to the team part.
                sb.append("(");
            }
            appendOrClauseToSQLQuery(userValues, sb, params);

            //append " OR " if both user and team values are present. " AND " otherwise
            if (MapUtils.isNotEmpty(teamValues)) {
                sb.append(OR);
            } else {
                sb.append(AND);
            }
        }

        if (MapUtils.isNotEmpty(teamValues)) {
            appendOrClauseToSQLQuery(teamValues, sb, params);

            //add paranthesis if both present
            if (MapUtils.isNotEmpty(userValues)) {
                sb.append(")");
            }
            sb.append(AND);
        }

        if (MapUtils.isNotEmpty(roleValues)) {
            appendOrClauseToSQLQuery(roleValues, sb, params);
            sb.append(AND);
        }

        // Restricted team ids narrow the result with AND, unlike the team filter above, which
        // widens it via OR with users.
        if (CollectionUtils.isNotEmpty(query.getRestrictedTeamIds())) {
            sb.append(UserIndexEntity.Columns.TEAM_ID).append(" IN (").append(createPlaceHolderString(query.getRestrictedTeamIds())).append(")").append(AND);
            params.addAll(query.getRestrictedTeamIds());
        }

        // TRUE selects rows without a team, FALSE selects rows with a team, and null adds no
        // condition.
        if (query.getNullTeamId() != null) {
            sb.append(UserIndexEntity.Columns.TEAM_ID).append(" IS");
            //append NOT only if false
            if (!query.getNullTeamId()) {
                sb.append(" NOT");
            }
            sb.append(" NULL").append(AND);
        }


        // Half-open overlap test. For example, a row spanning day 1 to day 10 (exclusive) and a
        // query starting on day 10 give 10 > 10, which is false, so the row is excluded.
        LocalDateRange dateRange = UserIndexRow.withAbsolutesIfNull(query.getDateRange());
        sb.append("((").append(UserIndexEntity.Columns.TO_DATE).append(" > ?)").append(AND).append("(").append(UserIndexEntity.Columns.FROM_DATE).append(" < ?))");
        params.add(dateRange.getStartInclusive().toDate());
        params.add(dateRange.getEndExclusive().toDate());

        return Pair.of(sb.toString(), params.toArray());
    }


    /**
     * Sets are added only when non-empty. createPlaceHolderString would otherwise produce an
     * invalid "IN ()".
     */
    private static Map<String, Set<?>> getUserValueMap(IndexQuery query) {
        final Map<String, Set<?>> userValues = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(query.getUserNames())) {
            userValues.put(UserIndexEntity.Columns.USER_NAME.name(), query.getUserNames());
        }
        if (CollectionUtils.isNotEmpty(query.getUserKeys())) {
            userValues.put(UserIndexEntity.Columns.USER_KEY.name(), query.getUserKeys());
        }
        return userValues;
    }


    private static Map<String, Set<?>> getRoleValueMap(IndexQuery query) {
        final Map<String, Set<?>> roleValues = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(query.getRoleNames())) {
            roleValues.put(UserIndexEntity.Columns.ROLE_NAME.name(), query.getRoleNames());
        }
        if (CollectionUtils.isNotEmpty(query.getRoleIds())) {
            roleValues.put(UserIndexEntity.Columns.ROLE_ID.name(), query.getRoleIds());
        }
        return roleValues;
    }


    private static Map<String, Set<?>> getTeamValueMap(IndexQuery query) {
        final Map<String, Set<?>> teamValues = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(query.getTeamNames())) {
            teamValues.put(UserIndexEntity.Columns.TEAM_NAME.name(), query.getTeamNames());
        }
        if (CollectionUtils.isNotEmpty(query.getTeamIds())) {
            teamValues.put(UserIndexEntity.Columns.TEAM_ID.name(), query.getTeamIds());
        }
        return teamValues;
    }

    /**
     * Constructs a generic part of an sql query string so place holders are filled using the parameters provided
     * <p/>
     * Some sample Queries this method generates
     * "(USER_KEY IN (?, ?))"
     * "(USER_NAME IN (?) OR USER_KEY IN (?, ?))"
     *
     * @param map    a map of column names to the values to match
     * @param sb     a reference string builder object which is being appended each time
     * @param params a reference list the matching parameter values are added to
     */
    private void appendOrClauseToSQLQuery(final Map<String, Set<?>> map, final StringBuilder sb, final List<Object> params) {

        // Iteration order of the HashMap does not matter, because each entry's placeholders and
        // values are appended together.
        int counter = 0;

        // the OR-ed conditions are grouped so they combine correctly with the surrounding AND conditions
        sb.append("(");

        //for each key/value pair, add "COLUMN IN (placeholders)" to sql and add the corresponding values
        for (Map.Entry<String, Set<?>> entry : map.entrySet()) {
            String key = entry.getKey();
            Set<?> values = entry.getValue();

            // If there is more than one entry, then add "OR" to the SQL query, except for the first
            if (++counter > 1) {
                sb.append(OR);
            }

            sb.append(key).append(" IN (").append(createPlaceHolderString(values)).append(")");
            params.addAll(map.get(key));
        }

        sb.append(")");

    }

    /**
     * Creates a string which consists of place holder strings seperated with comma<br/>
     * ex: for id list [a1, a2, a4] returned string would be, "?, ?, ?"
     *
     * @param ids given list of ids to be transformed into a list of placeholders
     * @return String representing the given list
     */
    private String createPlaceHolderString(final Iterable<?> ids) {
        // Callers pass only non-empty collections. An empty one would give "" and an invalid "IN
        // ()".
        return StringUtils.join(Iterables.transform(ids, Functions.constant("?")), ", ");
    }

}
