// Stand-in for the host's issue navigator (Jira is not available here): the searchers' forms and the
// issues found. A `jql` query fills the forms through each searcher's input transformer; without
// it, the forms' input (customfield_… parameters) is turned into JQL by the same transformers. A
// summary of each searcher's input is rendered with its view template.
package com.atlassian.jira.web.action.issue;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.issue.transport.FieldValuesHolderImpl;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("")
@Produces(MediaType.TEXT_HTML)
public class IssueNavigator {
    private final SearchService searchService;
    private final CustomFieldManager customFieldManager;
    private final JiraAuthenticationContext authenticationContext;

    public IssueNavigator(SearchService searchService, CustomFieldManager customFieldManager, JiraAuthenticationContext authenticationContext) {
        this.searchService = searchService;
        this.customFieldManager = customFieldManager;
        this.authenticationContext = authenticationContext;
    }

    @GET
    public Response navigate(@Context UriInfo uriInfo) throws SearchException {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        SearchContext searchContext = new SearchContext() {
        };
        String jql = uriInfo.getQueryParameters().getFirst("jql");
        Map<String, String[]> params = new HashMap<>();
        uriInfo.getQueryParameters().forEach((name, values) -> params.put(name, values.toArray(new String[0])));
        FieldValuesHolder holder = new FieldValuesHolderImpl();
        Query query;
        if (jql != null) {
            SearchService.ParseResult parseResult = searchService.parseQuery(user, jql);
            if (!parseResult.isValid()) {
                // The host shows JQL errors on the navigator page, above its search. This stub
                // answers 400 with only the messages.
                return Response.status(Response.Status.BAD_REQUEST)
                        .entity("<html><body><p class=\"error\">" + TextUtils.htmlEncode(String.join(" ", parseResult.getErrors().getErrorMessages())) + "</p></body></html>").build();
            }
            query = parseResult.getQuery();
            for (CustomFieldSearcher searcher : searchers()) {
                searcher.getSearchInputTransformer().populateFromQuery(user, holder, query, searchContext);
            }
        } else {
            List<Clause> clauses = new ArrayList<>();
            for (CustomFieldSearcher searcher : searchers()) {
                searcher.getSearchInputTransformer().populateFromParams(user, holder, params);
                Clause clause = searcher.getSearchInputTransformer().getSearchClause(user, holder);
                if (clause != null) {
                    clauses.add(clause);
                }
            }
            query = new QueryImpl(clauses.isEmpty() ? null : clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses));
        }
        StringBuilder html = new StringBuilder("<html><body><form method=\"get\" action=\"/secure/IssueNavigator.jspa\">\n");
        // The host offers only the searchers that are valid for the chosen projects and issue
        // types. This stub renders a form for every custom field that has a searcher.
        for (CustomField field : customFieldManager.getCustomFieldObjects()) {
            if (field.getCustomFieldSearcher() != null) {
                html.append("<label for=\"searcher-").append(field.getId()).append("\">").append(TextUtils.htmlEncode(field.getName())).append("</label>\n")
                        .append(field.getCustomFieldSearcher().getSearchRenderer().getEditHtml(user, searchContext, holder, Map.of(), null).trim()).append("\n");
            }
        }
        html.append("<input type=\"submit\" value=\"Search\"></form>\n");
        for (CustomField field : customFieldManager.getCustomFieldObjects()) {
            if (field.getCustomFieldSearcher() != null && holder.containsKey(field.getId())) {
                html.append("<p class=\"summary\">").append(TextUtils.htmlEncode(field.getName())).append(": ")
                        .append(field.getCustomFieldSearcher().getSearchRenderer().getViewHtml(user, searchContext, holder, Map.of(), null).trim()).append("</p>\n");
            }
        }
        html.append("<p>JQL: <code id=\"jql\">").append(TextUtils.htmlEncode(query.getQueryString()))
                .append("</code></p>\n<ul>\n");
        // The host pages its results. This stub fetches every match with an unlimited filter and
        // lists them all at once.
        for (Issue issue : searchService.search(user, query, PagerFilter.getUnlimitedFilter()).getIssues()) {
            // The host lists results in columns such as summary and status. This stub lists only
            // each issue's key.
            html.append("<li>").append(TextUtils.htmlEncode(issue.getKey())).append("</li>\n");
        }
        return Response.ok(html.append("</ul></body></html>\n").toString()).build();
    }

    private List<CustomFieldSearcher> searchers() {
        List<CustomFieldSearcher> searchers = new ArrayList<>();
        customFieldManager.getCustomFieldObjects().forEach(field -> {
            if (field.getCustomFieldSearcher() != null) {
                searchers.add(field.getCustomFieldSearcher());
            }
        });
        return searchers;
    }
}
