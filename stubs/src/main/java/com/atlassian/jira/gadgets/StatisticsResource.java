// Stand-in for the host's issue statistics gadget resource (Jira is not available here): the issues
// a JQL query finds, grouped by a custom field through its searcher's statistics mapper (index value
// to group, group order), each group labelled as the field's type shows the group's value (its view
// template, no issue) and with the JQL that drills into it.
package com.atlassian.jira.gadgets;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldStattable;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestAppender;
import com.atlassian.jira.issue.statistics.StatisticsMapper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("statistics")
@Produces(MediaType.APPLICATION_JSON)
public class StatisticsResource {
    private final SearchService searchService;
    private final CustomFieldManager customFieldManager;
    private final IssueIndexManager issueIndexManager;
    private final JiraAuthenticationContext authenticationContext;

    public StatisticsResource(SearchService searchService, CustomFieldManager customFieldManager, IssueIndexManager issueIndexManager,
                              JiraAuthenticationContext authenticationContext) {
        this.searchService = searchService;
        this.customFieldManager = customFieldManager;
        this.issueIndexManager = issueIndexManager;
        this.authenticationContext = authenticationContext;
    }

    @GET
    @SuppressWarnings("unchecked")
    public Response getStatistics(@QueryParam("jql") @DefaultValue("") String jql, @QueryParam("statType") String statType) throws SearchException {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        CustomField field = statType == null ? null : customFieldManager.getCustomFieldObject(statType);
        SearchService.ParseResult parseResult = searchService.parseQuery(user, jql);
        if (field == null || !(field.getCustomFieldSearcher() instanceof CustomFieldStattable) || !parseResult.isValid()) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of("errorMessages", List.of("Invalid statistic type or query"), "errors", Map.of())).build();
        }
        StatisticsMapper mapper = ((CustomFieldStattable) field.getCustomFieldSearcher()).getStatisticsMapper(field);
        Map<Object, Integer> groups = new TreeMap<>(mapper.getComparator());
        List<Issue> issues = searchService.search(user, parseResult.getQuery(), PagerFilter.getUnlimitedFilter()).getIssues();
        for (Issue issue : issues) {
            String indexValue = issueIndexManager.getIndexedValue(issue, mapper.getDocumentConstant());
            groups.merge(indexValue == null ? null : mapper.getValueFromLuceneField(indexValue), 1, Integer::sum);
        }
        SearchRequest searchRequest = new SearchRequest(parseResult.getQuery());
        List<Map<String, Object>> results = new ArrayList<>();
        groups.forEach((value, count) -> {
            SearchRequest drillDown = mapper instanceof SearchRequestAppender.Factory
                    ? ((SearchRequestAppender.Factory<Object>) mapper).getSearchRequestAppender().appendInclusiveSingleValueClause(value, searchRequest)
                    : mapper.getSearchUrlSuffix(value, searchRequest);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("key", value == null ? "None" : field.getCustomFieldType().getDescriptor().getViewHtml(field, value, null, null).trim());
            result.put("value", count);
            result.put("jql", drillDown.getQuery().getQueryString());
            results.add(result);
        });
        return Response.ok(Map.of("total", issues.size(), "results", results)).build();
    }
}
