/*
 * Maps a team-role custom field for Jira statistics views. Lucene index strings, which are numeric
 * role ids, are turned back into TeamRole objects through the role service and sorted by name.
 * Chosen buckets are then turned into JQL search requests that match a role id or an empty field.
 * getSearchUrlSuffix builds a single drill-down query. The nested appender instead adds AND and
 * AND NOT clauses through SearchRequestAddendumBuilder callbacks. Both paths write the role id as
 * text against the field's cf[id] clause.
 */
package com.pridedor.team.customfield.role;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.customfields.statistics.AbstractCustomFieldStatisticsMapper;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestAppender;
import com.atlassian.jira.issue.search.util.SearchRequestAddendumBuilder;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.util.JqlCustomFieldId;
import com.atlassian.query.operator.Operator;
import com.pridedor.team.api.role.TeamRole;
import com.pridedor.team.api.role.TeamRoleService;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class TeamRoleFieldStatisticsMapper extends AbstractCustomFieldStatisticsMapper
        implements SearchRequestAppender.Factory {
    private final String clauseName;
    private final TeamRoleService teamRoleService;

    public TeamRoleFieldStatisticsMapper(CustomField customField, TeamRoleService teamRoleService) {
        super(customField);
        this.teamRoleService = teamRoleService;
        // Precomputed once: a field id of 10100 gives "cf[10100]", and every appender this mapper
        // returns uses it.
        this.clauseName = "cf[" + customField.getIdAsLong() + "]";
    }

    /**
     * Reports that an issue may have no value for this field, so an absent value is a case the
     * statistics code has to handle.
     */
    public boolean isFieldAlwaysPartOfAnIssue() {
        return false;
    }

    @Override
    public SearchRequest getSearchUrlSuffix(Object value, SearchRequest searchRequest) {
        // The parent's result wins whenever it is non-null; the query below is built only when the
        // parent returns null.
        SearchRequest searchUrlSuffix = super.getSearchUrlSuffix(value, searchRequest);
        if (searchUrlSuffix != null) {
            return searchUrlSuffix;
        }

        // Keeps the clauses of the existing query (none when the request is null) and joins the
        // new condition to them with AND.
        JqlClauseBuilder whereClauseBuilder = JqlQueryBuilder
                .newClauseBuilder(searchRequest != null ? searchRequest.getQuery() : null).defaultAnd();

        final String searchField = JqlCustomFieldId.toString(customField.getIdAsLong());
        if (value != null) {
            // A non-null value is matched by its id text from getSearchValue; a null value becomes
            // an EMPTY condition, so the "none" bucket finds issues with no role set.
            whereClauseBuilder.addStringCondition(searchField, getSearchValue(value));
        } else {
            whereClauseBuilder.addEmptyCondition(searchField);
        }

        return new SearchRequest(whereClauseBuilder.buildQuery());
    }

    protected String getSearchValue(Object value) {
        // Reduces a role to its numeric id as text, which is the form the index stores; for
        // example, id 7 gives "7". Any other object yields null.
        if (value != null && value instanceof TeamRole) {
            TeamRole team = (TeamRole) value;
            return String.valueOf(team.getId());
        } else {
            return null;
        }
    }

    public Object getValueFromLuceneField(final String luceneValue) {
        // Only non-blank, all-digit strings reach the service. "12" loads role 12, while "", "abc"
        // or "-3" return null without a lookup.
        if (StringUtils.isNotBlank(luceneValue) && NumberUtils.isDigits(luceneValue)) {
            final ServiceOutcome<TeamRole> teamResult = teamRoleService.getTeamRole(Integer.valueOf(luceneValue));
            // An invalid outcome also gives null instead of raising an error, so the value simply
            // does not resolve to a role.
            if (teamResult.isValid()) {
                return teamResult.getReturnedValue();
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public Comparator getComparator() {
        // Orders roles by name and puts nulls after every role, so "Dev", null, "Admin" sorts to
        // "Admin", "Dev", null. Non-null elements are cast to TeamRole.
        return (o1, o2) -> {
            if (o1 == null && o2 == null) {
                return 0;
            } else if (o1 == null) {
                return 1;
            } else if (o2 == null) {
                return -1;
            } else {
                return ((TeamRole) o1).getName().compareTo(((TeamRole) o2).getName());
            }
        };
    }

    private String getClauseName() {
        return clauseName;
    }

    @Override
    public SearchRequestAppender getSearchRequestAppender() {
        // Each call returns a new appender bound to this field's clause name.
        return new TeamRoleSearchRequestAppender(getClauseName());
    }

    /**
     * Supplies the clauses used when a statistics result is turned into a search.
     * SearchRequestAddendumBuilder drives each append and calls back appendNonNullItem or
     * appendNullItem for each role, or for the null case.
     */
    private static class TeamRoleSearchRequestAppender
            implements SearchRequestAddendumBuilder.AddendumCallback<TeamRole>, SearchRequestAppender<TeamRole> {
        private final String clauseName;

        TeamRoleSearchRequestAppender(String clauseName) {
            this.clauseName = clauseName;
        }

        @Override
        public SearchRequest appendInclusiveSingleValueClause(TeamRole team, SearchRequest searchRequest) {
            // Narrows the request to a single role by adding an AND clause.
            return SearchRequestAddendumBuilder.appendAndClause(team, searchRequest, this);
        }

        @Override
        public SearchRequest appendExclusiveMultiValueClause(final Iterable<? extends TeamRole> teams,
                final SearchRequest searchRequest) {
            // Excludes each of the given roles by adding an AND NOT clause for it.
            return SearchRequestAddendumBuilder.appendAndNotClauses(teams, searchRequest, this);
        }

        @Override
        public void appendNonNullItem(TeamRole team, JqlClauseBuilder jqlClauseBuilder) {
            // Wraps "cf[id] = roleId" in its own sub-clause, so the condition stays grouped when
            // the builder negates it or combines it with other clauses.
            jqlClauseBuilder.sub().addStringCondition(clauseName, Operator.EQUALS, Integer.toString(team.getId())).endsub();
        }

        @Override
        public void appendNullItem(JqlClauseBuilder jqlClauseBuilder) {
            // The null item becomes "cf[id] is EMPTY".
            jqlClauseBuilder.addEmptyCondition(clauseName);
        }
    }
}
