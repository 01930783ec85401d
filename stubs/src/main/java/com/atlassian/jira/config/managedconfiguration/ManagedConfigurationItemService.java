// Stand-in for the host's managed configuration (Jira is not available here): the managed custom
// fields, as ManagedConfigurationItem rows of the host's entity store; an item never managed is
// unmanaged with administrator access.
package com.atlassian.jira.config.managedconfiguration;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.ofbiz.OfBizDelegator;

import org.ofbiz.core.entity.GenericValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagedConfigurationItemService {
    private static final String ENTITY = "ManagedConfigurationItem";

    private final OfBizDelegator delegator;

    public ManagedConfigurationItemService(OfBizDelegator delegator) {
        this.delegator = delegator;
    }

    public ManagedConfigurationItem getManagedCustomField(CustomField customField) {
        List<GenericValue> rows = delegator.findByAnd(ENTITY, Map.of("itemid", customField.getId()));
        return rows.isEmpty() ? new ManagedConfigurationItem(customField.getId(), false, ConfigurationItemAccessLevel.ADMIN)
                : new ManagedConfigurationItem(customField.getId(), Boolean.TRUE.equals(rows.get(0).get("managed")),
                ConfigurationItemAccessLevel.valueOf(rows.get(0).getString("accesslevel")));
    }

    /**
     * Returns nothing here, whereas Jira's service returns a ServiceOutcome holding the stored
     * item; this stub replaces the item's row by deleting it and creating it again.
     */
    public synchronized void updateManagedConfigurationItem(ManagedConfigurationItem item) {
        removeManagedConfigurationItem(item);
        Map<String, Object> row = new HashMap<>();
        row.put("itemid", item.getItemId());
        row.put("managed", item.isManaged());
        row.put("accesslevel", item.getConfigurationItemAccessLevel().name());
        delegator.createValue(ENTITY, row);
    }

    public void removeManagedConfigurationItem(ManagedConfigurationItem item) {
        delegator.removeByAnd(ENTITY, Map.of("itemid", item.getItemId()));
    }
}
