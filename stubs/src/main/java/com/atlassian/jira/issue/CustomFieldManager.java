// Stand-in for the host's custom fields (Jira is not available here): the fields created on it,
// kept as CustomField rows of the host's entity store, and the custom field types and searchers of
// the plug-in's descriptor, by complete key.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.CustomFieldImpl;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

import org.ofbiz.core.entity.GenericValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomFieldManager {
    private static final String ENTITY = "CustomField";

    private final OfBizDelegator delegator;
    private final List<CustomField> customFields = new CopyOnWriteArrayList<>();
    private final Map<String, CustomFieldType<?, ?>> customFieldTypes = new ConcurrentHashMap<>();
    private final Map<String, CustomFieldSearcherModuleDescriptor> searchers = new ConcurrentHashMap<>();

    public CustomFieldManager(OfBizDelegator delegator) {
        this.delegator = delegator;
    }

    public Collection<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(customFields);
    }

    public void addCustomFieldType(CustomFieldType<?, ?> customFieldType) {
        customFieldTypes.put(customFieldType.getKey(), customFieldType);
    }

    public void addCustomFieldSearcher(CustomFieldSearcherModuleDescriptor searcher) {
        searchers.put(searcher.getCompleteKey(), searcher);
    }

    public CustomFieldType<?, ?> getCustomFieldType(String key) {
        return customFieldTypes.get(key);
    }

    /**
     * A new searcher of the module, as the host makes one for each field; null for an unknown key.
     */
    public CustomFieldSearcher getCustomFieldSearcher(String key) {
        CustomFieldSearcherModuleDescriptor descriptor = key == null ? null : searchers.get(key);
        return descriptor == null ? null : descriptor.getModule();
    }

    /**
     * A field created with the global context applies to every project and issue type; whether it
     * is global is kept in its row.
     */
    public CustomField createCustomField(String fieldName, String description, CustomFieldType<?, ?> fieldType, CustomFieldSearcher customFieldSearcher,
                                         List<?> contexts, List<?> issueTypes) {
        boolean global = contexts.contains(GlobalIssueContext.getInstance());
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("customfieldtypekey", fieldType.getKey());
        row.put("customfieldsearcherkey", customFieldSearcher == null ? null : customFieldSearcher.getDescriptor().getCompleteKey());
        row.put("name", fieldName);
        row.put("description", description);
        row.put("global", global);
        CustomField field = new CustomFieldImpl(delegator.createValue(ENTITY, row).getLong("id"), fieldName, description, fieldType, customFieldSearcher,
                global);
        customFields.add(field);
        return field;
    }

    public CustomField getCustomFieldObject(Long id) {
        return customFields.stream().filter(field -> field.getIdAsLong().equals(id)).findFirst().orElse(null);
    }

    public CustomField getCustomFieldObject(String id) {
        return customFields.stream().filter(field -> field.getId().equals(id)).findFirst().orElse(null);
    }

    public void updateCustomField(Long id, String name, String description, CustomFieldSearcher searcher) {
        ((CustomFieldImpl) getCustomFieldObject(id)).update(name, description, searcher);
        GenericValue row = delegator.findByPrimaryKey(ENTITY, Map.of("id", id));
        delegator.removeByAnd(ENTITY, Map.of("id", id));
        row.set("customfieldsearcherkey", searcher == null ? null : searcher.getDescriptor().getCompleteKey());
        row.set("name", name);
        row.set("description", description);
        delegator.createValue(ENTITY, row.getAllFields());
    }

    /**
     * Reads the fields that the store holds and this manager does not yet (at start, once the
     * types and searchers are known).
     */
    public void refresh() {
        for (GenericValue row : delegator.findByAnd(ENTITY, Map.of())) {
            if (getCustomFieldObject(row.getLong("id")) == null) {
                customFields.add(new CustomFieldImpl(row.getLong("id"), row.getString("name"), row.getString("description"),
                        getCustomFieldType(row.getString("customfieldtypekey")), getCustomFieldSearcher(row.getString("customfieldsearcherkey")),
                        Boolean.TRUE.equals(row.get("global"))));
            }
        }
    }
}
