package com.pridedor.core.fields.api;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.EditableFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;

import java.util.Map;

/**
 * The host's field layouts, as the plug-in uses them.
 */
public interface TempoFieldLayoutManager {
    FieldLayout getFieldLayout(Issue issue);

    /**
     * Makes the field required in the field layout (field configuration) with the id.
     */
    void makeRequired(CustomField customField, Long fieldLayoutId);

    void makeOptional(CustomField customField, Long fieldLayoutId);

    /**
     * Each layout an administrator may edit, and whether the field is required in it; empty when
     * there is no field.
     */
    Map<EditableFieldLayout, Boolean> getEditableFieldLayoutsMap(CustomField customField);
}
