// Stand-in for the host (Jira is not available here): a custom field searcher as the host calls it.
// getIndexValueConverter stands for the part of the searcher's clause handler that turns a JQL
// literal into the value in the index.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.searchers.renderer.SearchRenderer;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.jql.util.IndexValueConverter;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

public interface CustomFieldSearcher {
    void init(CustomFieldSearcherModuleDescriptor customFieldSearcherModuleDescriptor);

    CustomFieldSearcherModuleDescriptor getDescriptor();

    void init(CustomField field);

    SearchInputTransformer getSearchInputTransformer();

    SearchRenderer getSearchRenderer();

    IndexValueConverter getIndexValueConverter();
}
