/*
 * Lets Jira's statistics views group issues by the team field. getValueFromLuceneField reads a
 * numeric index value back into a Team through TeamService. getComparator orders the teams with
 * null placed last. getSearchRequestAppender returns an appender that narrows a search to one team
 * or excludes several, writing its clauses against the cf[id] clause name built in the
 * constructor.
 */
package com.pridedor.team.customfield;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.customfields.statistics.AbstractCustomFieldStatisticsMapper;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestAppender;
import com.atlassian.jira.issue.search.util.SearchRequestAddendumBuilder;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.query.operator.Operator;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamService;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class TeamFieldStatisticsMapper extends AbstractCustomFieldStatisticsMapper implements SearchRequestAppender.Factory {
    private final String clauseName;
    private final TeamService teamService;

    public TeamFieldStatisticsMapper(CustomField customField) {
        super(customField);
        // Looked up from the OSGi registry once at construction and kept for every later lookup.
        this.teamService = ComponentAccessor.getOSGiComponentInstanceOfType(TeamService.class);
        // For example, field id 10100 gives "cf[10100]", the name the appender puts in every
        // clause it writes.
        this.clauseName = "cf[" + customField.getIdAsLong() + "]";
    }

    protected String getSearchValue(Object value) {
        // The instanceof test already rejects null. Any value that is not a Team has no search
        // value.
        if (value == null || !(value instanceof Team)) {
            return null;
        }

        Team team = (Team) value;
        return String.valueOf(team.getId());
    }

    public Object getValueFromLuceneField(String value) {
        // Blank or non-numeric values return null without calling the service. For example "12"
        // fetches team 12.
        if (StringUtils.isNotBlank(value) && NumberUtils.isNumber(value)) {
            ServiceOutcome<Team> teamResult = this.teamService.getTeam(Integer.valueOf(value));
            // An invalid outcome, such as an unknown id, falls through to null.
            if (teamResult.isValid()) {
                return teamResult.getReturnedValue();
            }
        }
        return null;
    }

    public Comparator getComparator() {
        return new Comparator<Team>() {
            @Override
            public int compare(Team o1, Team o2) {
                // Two nulls are equal, and a null sorts after every team. Two teams follow Team's
                // own ordering.
                if (o1 == null && o2 == null) {
                    return 0;
                }
                if (o1 == null) {
                    return 1;
                }
                if (o2 == null) {
                    return -1;
                }
                return o1.compareTo(o2);
            }
        };
    }

    public boolean isFieldAlwaysPartOfAnIssue() {
        // Tells the statistics code that an issue may have no team, so an empty value is a
        // possible group.
        return false;
    }

    public SearchRequestAppender getSearchRequestAppender() {
        return new TeamSearchRequestAppender(getClauseName());
    }

    public String getClauseName() {
        return this.clauseName;
    }

    /**
     * Callbacks that SearchRequestAddendumBuilder uses to write the team conditions into a copied
     * request.
     */
    private static class TeamSearchRequestAppender implements SearchRequestAddendumBuilder.AddendumCallback<Team>, SearchRequestAppender<Team> {

        private final String clauseName;

        TeamSearchRequestAppender(String clauseName) {
            this.clauseName = clauseName;
        }

        public SearchRequest appendInclusiveSingleValueClause(Team teamObj, SearchRequest searchRequest) {
            // Adds the team's condition to the existing request with AND.
            return SearchRequestAddendumBuilder.appendAndClause(teamObj, searchRequest, this);
        }

        public SearchRequest appendExclusiveMultiValueClause(Iterable<? extends Team> teamObjects, SearchRequest searchRequest) {
            // Adds a negated condition for each given team with AND NOT, leaving only issues
            // outside all of them.
            return SearchRequestAddendumBuilder.appendAndNotClauses(teamObjects, searchRequest, this);
        }

        public void appendNonNullItem(Team teamObj, JqlClauseBuilder jqlClauseBuilder) {
            // For example, team 12 adds the sub-clause (cf[10100] = "12"), with the id written as
            // a string condition.
            jqlClauseBuilder.sub().addStringCondition(this.clauseName, Operator.EQUALS, Integer.toString(teamObj.getId())).endsub();
        }

        public void appendNullItem(JqlClauseBuilder jqlClauseBuilder) {
            // A null team becomes an "is EMPTY" condition on the field.
            jqlClauseBuilder.addEmptyCondition(this.clauseName);
        }
    }
}
