// Stand-in for the host (Jira is not available here): a customfield-searcher module of the
// plug-in's descriptor; makes a searcher for each field and renders its "search" and "view"
// templates.
package com.atlassian.jira.plugin.customfield;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.template.VelocityTemplatingEngine;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The host's CustomFieldSearcherModuleDescriptor is an interface whose implementation reads its
 * templates from the plug-in descriptor, but this stub gets key, templates, engine, searcher
 * supplier and valid keys through its constructor.
 */
public class CustomFieldSearcherModuleDescriptor {
    private final String completeKey;
    private final Map<String, String> templates;
    private final VelocityTemplatingEngine templatingEngine;
    private final Supplier<CustomFieldSearcher> searchers;
    private final Set<String> validCustomFieldKeys;

    public CustomFieldSearcherModuleDescriptor(String completeKey, Map<String, String> templates, VelocityTemplatingEngine templatingEngine,
                                               Supplier<CustomFieldSearcher> searchers, Set<String> validCustomFieldKeys) {
        this.completeKey = completeKey;
        this.templates = templates;
        this.templatingEngine = templatingEngine;
        this.searchers = searchers;
        this.validCustomFieldKeys = validCustomFieldKeys;
    }

    public String getCompleteKey() {
        return completeKey;
    }

    /**
     * The complete keys of the custom field types this searcher serves.
     */
    public Set<String> getValidCustomFieldKeys() {
        return validCustomFieldKeys;
    }

    public CustomFieldSearcher getModule() {
        CustomFieldSearcher searcher = searchers.get();
        searcher.init(this);
        return searcher;
    }

    public String getSearchHtml(CustomField field, Object value, Map<?, ?> displayParameters, Map<String, Object> velocityParams) {
        return render("search", field, value, displayParameters, velocityParams);
    }

    public String getViewHtml(CustomField field, Object value, Map<?, ?> displayParameters, Map<String, Object> velocityParams) {
        return render("view", field, value, displayParameters, velocityParams);
    }

    private String render(String template, CustomField field, Object value, Map<?, ?> displayParameters, Map<String, Object> velocityParams) {
        Map<String, Object> parameters = new HashMap<>(velocityParams);
        parameters.put("customField", field);
        parameters.put("displayParameters", displayParameters);
        if (value != null) {
            parameters.put("value", value);
        }
        return templatingEngine.render(templates.get(template), parameters);
    }
}
