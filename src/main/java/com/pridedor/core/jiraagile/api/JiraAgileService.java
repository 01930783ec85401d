package com.pridedor.core.jiraagile.api;

import com.atlassian.jira.issue.fields.CustomField;

/**
 * The host's agile application's fields.
 */
public interface JiraAgileService {
    /**
     * The epic link field, or null when the agile application is not there.
     */
    CustomField getEpicLinkCF();
}
