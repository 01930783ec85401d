/*
 * Finds the Jira custom field whose type key is the team role field type. It returns the first
 * match among all custom fields, or an empty Optional when none exists.
 */
package com.pridedor.team.service.role;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.pridedor.team.api.role.TeamRoleCustomFieldService;

import java.util.Optional;

import org.springframework.stereotype.Component;

@Component
public class TeamRoleCustomFieldServiceImpl implements TeamRoleCustomFieldService {
    private final CustomFieldManager customFieldManager;

    public TeamRoleCustomFieldServiceImpl(CustomFieldManager customFieldManager) {
        this.customFieldManager = customFieldManager;
    }

    @Override
    public Optional<CustomField> getTeamRoleCustomField() {
        return customFieldManager.getCustomFieldObjects().stream()
                .filter(cf -> "com.pridedor.tempo-teams:team.role.customfield".equals(cf.getCustomFieldType().getKey()))
                .findFirst();
    }
}
