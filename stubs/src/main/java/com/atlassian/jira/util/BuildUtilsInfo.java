// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.util;

public interface BuildUtilsInfo {
    String getVersion();

    int[] getVersionNumbers();

    String getBuildInformation();
}
