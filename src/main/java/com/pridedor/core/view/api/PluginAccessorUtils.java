package com.pridedor.core.view.api;

import com.pridedor.platform.api.agile.TempoJiraAgileService;

import org.springframework.stereotype.Component;

/**
 * Which of the host's other applications are there, for views and custom fields.
 */
@Component
public class PluginAccessorUtils {
    private final TempoJiraAgileService tempoJiraAgileService;

    public PluginAccessorUtils(TempoJiraAgileService tempoJiraAgileService) {
        this.tempoJiraAgileService = tempoJiraAgileService;
    }

    public boolean isJiraAgileEnabled() {
        return tempoJiraAgileService.isEnabled();
    }
}
