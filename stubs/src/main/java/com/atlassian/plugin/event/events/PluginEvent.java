// Stand-in for the host's plug-in framework events (Jira is not available here): something
// happened to a plug-in.
package com.atlassian.plugin.event.events;

import com.atlassian.plugin.Plugin;

public class PluginEvent {
    private final Plugin plugin;

    public PluginEvent(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
