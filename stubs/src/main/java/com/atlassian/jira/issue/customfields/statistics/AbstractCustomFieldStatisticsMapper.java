// Stand-in for the host (Jira is not available here): a statistics mapper of a custom field, whose
// drill-down ANDs `cf[id] = <search value>` (or `is EMPTY`) onto the request.
package com.atlassian.jira.issue.customfields.statistics;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.jql.util.JqlCustomFieldId;

public abstract class AbstractCustomFieldStatisticsMapper implements StatisticsMapper {
    protected final CustomField customField;

    public AbstractCustomFieldStatisticsMapper(CustomField customField) {
        this.customField = customField;
    }

    protected abstract String getSearchValue(Object value);

    public String getDocumentConstant() {
        return customField.getId();
    }

    public SearchRequest getSearchUrlSuffix(Object value, SearchRequest searchRequest) {
        if (searchRequest == null) {
            return null;
        }
        JqlClauseBuilder builder = JqlQueryBuilder.newClauseBuilder(searchRequest.getQuery()).defaultAnd();
        String clauseName = JqlCustomFieldId.toString(customField.getIdAsLong());
        if (value != null) {
            builder.addStringCondition(clauseName, getSearchValue(value));
        } else {
            builder.addEmptyCondition(clauseName);
        }
        return new SearchRequest(builder.buildQuery());
    }
}
