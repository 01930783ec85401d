// Stand-in for the host's plug-in registry (Jira is not available here): the only plug-in
// installed and enabled is the one the start loads (Jira Software is not installed).
package com.atlassian.plugin;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PluginAccessor {
    private final Set<String> enabledPluginKeys = new CopyOnWriteArraySet<>();

    public void enablePlugin(String pluginKey) {
        enabledPluginKeys.add(pluginKey);
    }

    public boolean isPluginEnabled(String pluginKey) {
        return enabledPluginKeys.contains(pluginKey);
    }
}
