/*
 * An index value converter for the team field, with overloads that take either a JQL literal or a
 * plain string.
 */
package com.pridedor.team.customfield;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.util.IndexValueConverter;

public interface TeamIndexValueConverter extends IndexValueConverter {
    String convertToIndexValue(QueryLiteral teamName);

    String convertToIndexValue(String teamName);
}
