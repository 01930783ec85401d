// Stand-in for the host's plug-in framework (Jira is not available here): only the members the
// plug-in calls.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();

    PluginInformation getPluginInformation();
}
