package com.pridedor.core.jiraagile.api;

import com.atlassian.jira.issue.fields.CustomField;

/**
 * The host's agile application as the custom fields see it.
 */
public interface JiraAgileService {
    /**
     * The agile application's epic link field; null when the application is not enabled or has no
     * such field.
     */
    CustomField getEpicLinkCF();
}
