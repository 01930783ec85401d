// Stand-in for the host's REST `search` resource (Jira is not available here): the issues a JQL
// query finds (GET ?jql=…); a query that does not parse or validate gets 400 with the messages.
package com.atlassian.jira.rest.v2.search;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Serves only GET and returns every match at once, with each issue's id and key alone, where Jira
 * also takes POST, pages the result from startAt by maxResults (50 by default) and gives each
 * issue's fields.
 */
@Path("search")
@Produces(MediaType.APPLICATION_JSON)
public class SearchResource {
    private final SearchService searchService;
    private final JiraAuthenticationContext authenticationContext;

    public SearchResource(SearchService searchService, JiraAuthenticationContext authenticationContext) {
        this.searchService = searchService;
        this.authenticationContext = authenticationContext;
    }

    @GET
    public Response search(@QueryParam("jql") @DefaultValue("") String jql) {
        ApplicationUser user = authenticationContext.getLoggedInUser();
        SearchService.ParseResult parseResult = searchService.parseQuery(user, jql);
        MessageSet errors = parseResult.isValid() ? searchService.validateQuery(user, parseResult.getQuery()) : parseResult.getErrors();
        if (errors.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Map.of("errorMessages", errors.getErrorMessages(), "errors", Map.of())).build();
        }
        try {
            SearchResults results = searchService.search(user, parseResult.getQuery(), PagerFilter.getUnlimitedFilter());
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("total", results.getTotal());
            answer.put("issues", results.getIssues().stream().map(SearchResource::bean).collect(Collectors.toList()));
            return Response.ok(answer).build();
        } catch (SearchException e) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Map.of("errorMessages", List.of(e.getMessage()), "errors", Map.of())).build();
        }
    }

    private static Map<String, Object> bean(Issue issue) {
        return Map.of("id", issue.getId().toString(), "key", issue.getKey());
    }
}
