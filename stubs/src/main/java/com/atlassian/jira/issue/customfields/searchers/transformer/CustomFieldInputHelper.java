// Stand-in for the host (Jira is not available here): the clause name a searcher writes, the field's
// name when no other field or system clause has it, else its cf[id] form.
package com.atlassian.jira.issue.customfields.searchers.transformer;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Set;

public class CustomFieldInputHelper {
    private static final Set<String> SYSTEM_CLAUSE_NAMES = Set.of("project", "key", "issuekey", "id", "issue", "parent", "summary", "text");

    private final CustomFieldManager customFieldManager;

    public CustomFieldInputHelper(CustomFieldManager customFieldManager) {
        this.customFieldManager = customFieldManager;
    }

    public String getUniqueClauseName(ApplicationUser user, String primaryName, String fieldName) {
        long sameName = customFieldManager.getCustomFieldObjects().stream().filter(field -> field.getName().equalsIgnoreCase(fieldName)).count();
        return sameName == 1 && !SYSTEM_CLAUSE_NAMES.contains(fieldName.toLowerCase()) ? fieldName : primaryName;
    }
}
