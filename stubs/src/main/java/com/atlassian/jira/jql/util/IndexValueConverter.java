// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.jql.util;

import com.atlassian.jira.jql.operand.QueryLiteral;

public interface IndexValueConverter {
    String convertToIndexValue(QueryLiteral rawValue);
}
