package com.pridedor.core.fields.api;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;

/**
 * The host's field layouts, as the plug-in uses them.
 */
public interface TempoFieldLayoutManager {
    FieldLayout getFieldLayout(Issue issue);
}
