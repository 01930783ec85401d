// Stand-in for the host's custom fields (Jira is not available here): the fields created on it,
// in memory.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CustomFieldManager {
    private final List<CustomField> customFields = new CopyOnWriteArrayList<>();

    public void addCustomField(CustomField customField) {
        customFields.add(customField);
    }

    public Collection<CustomField> getCustomFieldObjects() {
        return new ArrayList<>(customFields);
    }
}
