package com.pridedor.platform.jira.agile;

import com.atlassian.plugin.PluginAccessor;
import com.pridedor.platform.api.agile.TempoJiraAgileService;

import org.springframework.stereotype.Component;

/**
 * The host's agile application is there when its plug-in is enabled.
 */
@Component
public class JiraAgileServiceImpl implements TempoJiraAgileService {
    static final String AGILE_PLUGIN_KEY = "com.pyxis.greenhopper.jira";

    private final PluginAccessor pluginAccessor;

    public JiraAgileServiceImpl(PluginAccessor pluginAccessor) {
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public boolean isEnabled() {
        return pluginAccessor.isPluginEnabled(AGILE_PLUGIN_KEY);
    }
}
