// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.issue.statistics;

import com.atlassian.jira.issue.search.SearchRequest;

import java.util.Comparator;

public interface StatisticsMapper {
    String getDocumentConstant();

    Object getValueFromLuceneField(String documentValue);

    Comparator getComparator();

    boolean isFieldAlwaysPartOfAnIssue();

    SearchRequest getSearchUrlSuffix(Object value, SearchRequest searchRequest);
}
