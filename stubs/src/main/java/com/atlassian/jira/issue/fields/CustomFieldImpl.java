// Stand-in for the host's custom fields (Jira is not available here): a field's values are read
// and written through its custom field type, as the host does; its searcher is set up for it.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.rest.json.JsonType;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.util.IssueChangeHolder;

import java.util.List;
import java.util.Map;

public class CustomFieldImpl implements CustomField {
    private final Long id;
    private final CustomFieldType customFieldType;
    private final boolean global;
    private volatile String name;
    private volatile String description;
    private volatile CustomFieldSearcher searcher;

    public CustomFieldImpl(Long id, String name, String description, CustomFieldType customFieldType, CustomFieldSearcher searcher, boolean global) {
        this.id = id;
        this.customFieldType = customFieldType;
        this.global = global;
        update(name, description, searcher);
    }

    public void update(String name, String description, CustomFieldSearcher searcher) {
        this.name = name;
        this.description = description;
        this.searcher = searcher;
        if (searcher != null) {
            searcher.init(this);
        }
    }

    public String getId() {
        return "customfield_" + id;
    }

    public Long getIdAsLong() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFieldName() {
        return name;
    }

    // Whether the field was created with the global context (every project and issue type).
    public boolean isGlobal() {
        return global;
    }

    public String getDescription() {
        return description;
    }

    public CustomFieldType getCustomFieldType() {
        return customFieldType;
    }

    public CustomFieldSearcher getCustomFieldSearcher() {
        return searcher;
    }

    public Object getValue(Issue issue) {
        return customFieldType.getValueFromIssue(this, issue);
    }

    /**
     * A new value on an issue that has none is created, otherwise the value is updated (to null
     * when it is cleared).
     */
    @SuppressWarnings("unchecked")
    public void updateValue(FieldLayoutItem fieldLayoutItem, Issue issue, ModifiedValue modifiedValue, IssueChangeHolder issueChangeHolder) {
        // The issueChangeHolder argument is ignored, so no change-history item is recorded for the
        // edit; Jira's CustomFieldImpl also adds the field's change to that holder so that it
        // shows in the issue's history.
        if (modifiedValue.getOldValue() == null) {
            if (modifiedValue.getNewValue() != null) {
                customFieldType.createValue(this, issue, modifiedValue.getNewValue());
            }
        } else {
            customFieldType.updateValue(this, issue, modifiedValue.getNewValue());
        }
    }

    public CustomFieldParams getCustomFieldValues(Map<String, Object> customFieldValuesHolder) {
        Object values = customFieldValuesHolder.get(getId());
        return values instanceof CustomFieldParams ? (CustomFieldParams) values : new CustomFieldParamsImpl(this, values == null ? List.of() : values);
    }

    public ClauseNames getClauseNames() {
        return new ClauseNames("cf[" + id + "]", name);
    }

    public FieldConfig getRelevantConfig(Issue issue) {
        // Every issue gets a config that only points back to this field, and it is never null;
        // Jira returns the config of the field's context for the issue's project and issue type,
        // or null when the field has no context there.
        return () -> this;
    }

    public JsonType getJsonSchema() {
        return new JsonType("string", null, customFieldType.getKey(), id);
    }

    public String toString() {
        return getId() + " " + name;
    }
}
