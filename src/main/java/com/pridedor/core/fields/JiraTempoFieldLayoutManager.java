/*
 * Adapts the host's field layout manager: it reads an issue's layout, lists editable layouts
 * together with a custom field's required flag, and switches that field between required and
 * optional in one layout. Each switch fetches the editable layout by id, changes the field's item
 * on it, and then passes the layout to storeEditableFieldLayout.
 */
package com.pridedor.core.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.EditableFieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.pridedor.core.fields.api.TempoFieldLayoutManager;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Field layouts from the host's field layout manager.
 */
@Component
public class JiraTempoFieldLayoutManager implements TempoFieldLayoutManager {
    private final FieldLayoutManager fieldLayoutManager;

    public JiraTempoFieldLayoutManager(FieldLayoutManager fieldLayoutManager) {
        this.fieldLayoutManager = fieldLayoutManager;
    }

    @Override
    public FieldLayout getFieldLayout(Issue issue) {
        return fieldLayoutManager.getFieldLayout(issue);
    }

    @Override
    public void makeRequired(CustomField customField, Long fieldLayoutId) {
        EditableFieldLayout layout = fieldLayoutManager.getEditableFieldLayout(fieldLayoutId);
        // The field's layout item is looked up by the custom field's id, and the changed layout is
        // stored only after makeRequired has run on it.
        layout.makeRequired(layout.getFieldLayoutItem(customField.getId()));
        fieldLayoutManager.storeEditableFieldLayout(layout);
    }

    @Override
    public void makeOptional(CustomField customField, Long fieldLayoutId) {
        EditableFieldLayout layout = fieldLayoutManager.getEditableFieldLayout(fieldLayoutId);
        layout.makeOptional(layout.getFieldLayoutItem(customField.getId()));
        fieldLayoutManager.storeEditableFieldLayout(layout);
    }

    @Override
    public Map<EditableFieldLayout, Boolean> getEditableFieldLayoutsMap(CustomField customField) {
        // A LinkedHashMap keeps the layouts in the order the manager returns them.
        Map<EditableFieldLayout, Boolean> layouts = new LinkedHashMap<>();
        // A null field gives an empty map, so getId is never called on null.
        if (customField != null) {
            for (EditableFieldLayout layout : fieldLayoutManager.getEditableFieldLayouts()) {
                // Each value is the field's required flag in that layout, read from the item found
                // by the field's id.
                layouts.put(layout, layout.getFieldLayoutItem(customField.getId()).isRequired());
            }
        }
        return layouts;
    }
}
