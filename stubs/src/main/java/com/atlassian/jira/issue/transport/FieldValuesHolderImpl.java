// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.issue.transport;

import java.util.HashMap;

public class FieldValuesHolderImpl extends HashMap<String, Object> implements FieldValuesHolder {
}
