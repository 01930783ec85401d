// Stand-in for the host's issue search (Jira is not available here): runs JQL clauses of the form
// `<field name or cf[id]> = <value>` over the stand-in's issues, comparing the stored value.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SearchService {
    private static final Pattern EQUALS_CLAUSE = Pattern.compile("\\s*(\"[^\"]+\"|\\S+)\\s*=\\s*(\"[^\"]*\"|\\S+)\\s*");

    private final IssueManager issueManager;
    private final CustomFieldManager customFieldManager;

    public SearchService(IssueManager issueManager, CustomFieldManager customFieldManager) {
        this.issueManager = issueManager;
        this.customFieldManager = customFieldManager;
    }

    public ParseResult parseQuery(ApplicationUser user, String jql) {
        return new ParseResult(() -> jql);
    }

    public SearchResults search(ApplicationUser user, Query query, PagerFilter pagerFilter) throws SearchException {
        Matcher clause = EQUALS_CLAUSE.matcher(query.getQueryString());
        if (!clause.matches()) {
            throw new SearchException("Unsupported query: " + query.getQueryString());
        }
        CustomField field = findField(unquote(clause.group(1)));
        String value = unquote(clause.group(2));
        return new SearchResults(issueManager.getIssueObjects().stream()
                .filter(issue -> Objects.equals(value, String.valueOf(issue.getCustomFieldValue(field))))
                .limit(pagerFilter.getMax())
                .collect(Collectors.<Issue>toList()));
    }

    private CustomField findField(String name) throws SearchException {
        for (CustomField field : customFieldManager.getCustomFieldObjects()) {
            if (field.getName().equalsIgnoreCase(name) || ("cf[" + field.getIdAsLong() + "]").equalsIgnoreCase(name)) {
                return field;
            }
        }
        throw new SearchException("Field does not exist: " + name);
    }

    private static String unquote(String text) {
        return text.startsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }

    public static class ParseResult {
        private final Query query;

        public ParseResult(Query query) {
            this.query = query;
        }

        public Query getQuery() {
            return query;
        }

        public boolean isValid() {
            return query != null;
        }
    }
}
