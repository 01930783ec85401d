package com.pridedor.core.view.api;

import com.atlassian.plugin.PluginAccessor;

import org.springframework.stereotype.Component;

/**
 * What the plug-in asks the host's plug-in registry.
 */
@Component
public class PluginAccessorUtils {
    private static final String JIRA_AGILE_PLUGIN_KEY = "com.pyxis.greenhopper.jira";

    private final PluginAccessor pluginAccessor;

    public PluginAccessorUtils(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    public boolean isJiraAgileEnabled() {
        return pluginAccessor.isPluginEnabled(JIRA_AGILE_PLUGIN_KEY);
    }
}
