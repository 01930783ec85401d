// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.util;

public interface I18nHelper {
    String getText(String key);

    String getText(String key, String value1);
}
