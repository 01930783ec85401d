// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.issue.search.searchers.transformer;

import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

import java.util.Map;

public interface SearchInputTransformer {
    /**
     * Jira passes an ActionParams object here, not a map of string arrays.
     */
    void populateFromParams(ApplicationUser user, FieldValuesHolder fieldValuesHolder, Map<String, String[]> params);

    void populateFromQuery(ApplicationUser user, FieldValuesHolder fieldValuesHolder, Query query, SearchContext searchContext);

    Clause getSearchClause(ApplicationUser user, FieldValuesHolder fieldValuesHolder);

    boolean doRelevantClausesFitFilterForm(ApplicationUser user, Query query, SearchContext searchContext);
}
