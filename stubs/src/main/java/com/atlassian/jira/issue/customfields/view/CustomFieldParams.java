// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.issue.customfields.view;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.Collection;

public interface CustomFieldParams {
    CustomField getCustomField();

    Collection getAllValues();

    Collection getValuesForKey(String key);

    Collection getValuesForNullKey();

    Object getFirstValueForNullKey();

    boolean isEmpty();
}
