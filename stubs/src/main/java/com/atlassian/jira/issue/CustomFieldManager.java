// Stand-in for the host's custom fields (Jira is not available here): the fields created on it, in
// memory, and the custom field types and searchers of the plug-in's descriptor, by complete key.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.CustomFieldImpl;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class CustomFieldManager {
    private final List<CustomField> customFields = new CopyOnWriteArrayList<>();
    private final Map<String, CustomFieldType<?, ?>> customFieldTypes = new ConcurrentHashMap<>();
    private final Map<String, CustomFieldSearcherModuleDescriptor> searchers = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(10000);

    public void addCustomField(CustomField customField) {
        customFields.add(customField);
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
     * Fields here are global: they apply to every project and issue type.
     */
    public CustomField createCustomField(String fieldName, String description, CustomFieldType<?, ?> fieldType, CustomFieldSearcher customFieldSearcher,
                                         List<?> contexts, List<?> issueTypes) {
        CustomField field = new CustomFieldImpl(nextId.getAndIncrement(), fieldName, description, fieldType, customFieldSearcher);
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
    }

    /**
     * Fields live in memory only: nothing to reload.
     */
    public void refresh() {
    }
}
