/*
 * Reads the team role field's submitted values from a FieldValuesHolder. getValue reduces the
 * null-key values to one string, and TeamRoleCustomField reuses the package-private
 * getValueFromCustomFieldParams for the same reduction.
 */
package com.pridedor.team.customfield.role;

import com.atlassian.jira.issue.customfields.CustomFieldValueProvider;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.transport.FieldValuesHolder;
import com.atlassian.jira.jql.operand.QueryLiteral;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class TeamRoleCustomFieldValueProvider implements CustomFieldValueProvider {

    public Object getStringValue(CustomField customField, FieldValuesHolder fieldValuesHolder) {
        CustomFieldParams customFieldParams = customField.getCustomFieldValues(fieldValuesHolder);
        // Returns the raw null-key collection unchanged, which may mix literals and strings.
        return customFieldParams.getValuesForNullKey();
    }

    public Object getValue(CustomField customField, FieldValuesHolder fieldValuesHolder) {
        CustomFieldParams customFieldParams = customField.getCustomFieldValues(fieldValuesHolder);
        return getValueFromCustomFieldParams(customFieldParams);
    }

    /**
     * Only the first null-key value counts, and an empty string comes back as null. A literal
     * built from a number gives its digits.
     */
    String getValueFromCustomFieldParams(CustomFieldParams relevantParams) {
        if (null == relevantParams) {
            return null;
        }
        // Only values stored under the null key are read.
        Collection normalParams = relevantParams.getValuesForKey(null);
        String value;

        if (normalParams == null || normalParams.isEmpty()) {
            return null;
        } else {
            Object next = normalParams.iterator().next();
            if (next instanceof QueryLiteral) {
                // A numeric literal such as 4 is rendered as "4".
                value = ((QueryLiteral) next).asString();
            } else {
                value = (String) next;
            }
            // A blank such as " " is returned unchanged. Only null or "" become null.
            if (StringUtils.isNotEmpty(value)) {
                return value;
            } else {
                return null;
            }
        }

    }
}
