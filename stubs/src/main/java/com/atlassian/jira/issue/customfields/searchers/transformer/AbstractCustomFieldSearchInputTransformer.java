// Stand-in for the host (Jira is not available here): moves a custom field's search input between
// the form's values (under the field id), the request parameters and the JQL query.
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;

import java.util.Arrays;
import java.util.Map;

public abstract class AbstractCustomFieldSearchInputTransformer implements SearchInputTransformer {
    private final CustomField customField;
    private final String urlParameterName;
    private final CustomFieldInputHelper customFieldInputHelper;

    public AbstractCustomFieldSearchInputTransformer(CustomField customField, String urlParameterName, CustomFieldInputHelper customFieldInputHelper) {
        this.customField = customField;
        this.urlParameterName = urlParameterName;
        this.customFieldInputHelper = customFieldInputHelper;
    }

    protected abstract CustomFieldParams getParamsFromSearchRequest(ApplicationUser searcher, Query query, SearchContext searchContext);

    protected abstract Clause getClauseFromParams(ApplicationUser searcher, CustomFieldParams customFieldParams);

    protected CustomField getCustomField() {
        return customField;
    }

    protected String getClauseName(ApplicationUser user, ClauseNames clauseNames) {
        return customFieldInputHelper.getUniqueClauseName(user, clauseNames.getPrimaryName(), customField.getName());
    }

    public void populateFromParams(ApplicationUser user, FieldValuesHolder fieldValuesHolder, Map<String, String[]> params) {
        String[] values = params.get(urlParameterName);
        if (values != null) {
            fieldValuesHolder.put(customField.getId(), new CustomFieldParamsImpl(customField, Arrays.asList(values)));
        }
    }

    public void populateFromQuery(ApplicationUser user, FieldValuesHolder fieldValuesHolder, Query query, SearchContext searchContext) {
        CustomFieldParams customFieldParams = getParamsFromSearchRequest(user, query, searchContext);
        if (customFieldParams != null) {
            fieldValuesHolder.put(customField.getId(), customFieldParams);
        }
    }

    public Clause getSearchClause(ApplicationUser user, FieldValuesHolder fieldValuesHolder) {
        Object params = fieldValuesHolder.get(customField.getId());
        return params instanceof CustomFieldParams ? getClauseFromParams(user, (CustomFieldParams) params) : null;
    }
}
