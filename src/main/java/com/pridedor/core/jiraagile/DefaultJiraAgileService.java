package com.pridedor.core.jiraagile;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.pridedor.core.jiraagile.api.JiraAgileService;
import com.pridedor.platform.api.agile.TempoJiraAgileService;

import org.springframework.stereotype.Component;

/**
 * The epic link field is the custom field of the agile application's epic link type.
 */
@Component
public class DefaultJiraAgileService implements JiraAgileService {
    static final String EPIC_LINK_TYPE_KEY = "com.pyxis.greenhopper.jira:gh-epic-link";

    private final TempoJiraAgileService tempoJiraAgileService;
    private final CustomFieldManager customFieldManager;

    public DefaultJiraAgileService(TempoJiraAgileService tempoJiraAgileService, CustomFieldManager customFieldManager) {
        this.tempoJiraAgileService = tempoJiraAgileService;
        this.customFieldManager = customFieldManager;
    }

    @Override
    public CustomField getEpicLinkCF() {
        if (!tempoJiraAgileService.isEnabled()) {
            return null;
        }
        return customFieldManager.getCustomFieldObjects().stream()
                .filter(field -> EPIC_LINK_TYPE_KEY.equals(field.getCustomFieldType().getKey()))
                .findFirst().orElse(null);
    }
}
