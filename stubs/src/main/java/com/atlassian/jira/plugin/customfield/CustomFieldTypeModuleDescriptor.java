// Stand-in for the host (Jira is not available here): a customfield-type module of the plug-in's
// descriptor; renders the type's "view" and "edit" templates with the type's parameters.
package com.atlassian.jira.plugin.customfield;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.template.VelocityTemplatingEngine;

import java.util.HashMap;
import java.util.Map;

/**
 * In the host this is an interface read from the plug-in descriptor, but this stub takes its key
 * and templates through the constructor.
 */
public class CustomFieldTypeModuleDescriptor {
    private final String completeKey;
    private final Map<String, String> templates;
    private final VelocityTemplatingEngine templatingEngine;

    public CustomFieldTypeModuleDescriptor(String completeKey, Map<String, String> templates, VelocityTemplatingEngine templatingEngine) {
        this.completeKey = completeKey;
        this.templates = templates;
        this.templatingEngine = templatingEngine;
    }

    public String getCompleteKey() {
        return completeKey;
    }

    public String getViewHtml(CustomField field, Object value, Issue issue, FieldLayoutItem fieldLayoutItem) {
        return render("view", field, value, issue, fieldLayoutItem);
    }

    public String getEditHtml(CustomField field, Object value, Issue issue, FieldLayoutItem fieldLayoutItem) {
        return render("edit", field, value, issue, fieldLayoutItem);
    }

    private String render(String template, CustomField field, Object value, Issue issue, FieldLayoutItem fieldLayoutItem) {
        @SuppressWarnings("unchecked")
        Map<String, Object> parameters = new HashMap<>(field.getCustomFieldType().getVelocityParameters(issue, field, fieldLayoutItem));
        parameters.put("customField", field);
        parameters.put("issue", issue);
        parameters.put("fieldLayoutItem", fieldLayoutItem);
        if (value != null) {
            parameters.put("value", value);
        }
        return templatingEngine.render(templates.get(template), parameters);
    }
}
