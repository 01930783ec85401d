/*
 * Checks whether the agile plug-in is enabled through the plug-in accessor and, only when it is,
 * finds the epic link custom field by its field type key. Both answers are worked out afresh on
 * each call, with nothing kept between calls.
 */
package com.pridedor.platform.jira.agile;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.plugin.PluginAccessor;
import com.pridedor.core.jiraagile.api.JiraAgileService;
import com.pridedor.platform.api.agile.TempoJiraAgileService;

import org.springframework.stereotype.Component;

/**
 * The host's agile application is there when its plug-in is enabled; its epic link field is the
 * custom field of its epic link type.
 */
@Component
public class JiraAgileServiceImpl implements TempoJiraAgileService, JiraAgileService {
    static final String AGILE_PLUGIN_KEY = "com.pyxis.greenhopper.jira";
    /**
     * The epic link field type key is the plug-in key followed by the type's own suffix.
     */
    static final String EPIC_LINK_TYPE_KEY = AGILE_PLUGIN_KEY + ":gh-epic-link";

    private final PluginAccessor pluginAccessor;
    private final CustomFieldManager customFieldManager;

    public JiraAgileServiceImpl(PluginAccessor pluginAccessor, CustomFieldManager customFieldManager) {
        this.pluginAccessor = pluginAccessor;
        this.customFieldManager = customFieldManager;
    }

    @Override
    public CustomField getEpicLinkCF() {
        if (!isEnabled()) {
            return null;
        }
        // Scans every custom field; if several have the epic link type, the first in the manager's
        // list wins, and if none has it the result is null.
        return customFieldManager.getCustomFieldObjects().stream()
                .filter(field -> EPIC_LINK_TYPE_KEY.equals(field.getCustomFieldType().getKey())).findFirst().orElse(null);
    }

    @Override
    public boolean isEnabled() {
        return pluginAccessor.isPluginEnabled(AGILE_PLUGIN_KEY);
    }
}
