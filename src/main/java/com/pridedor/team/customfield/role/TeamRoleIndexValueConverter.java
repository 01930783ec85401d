/*
 * Converts a JQL literal into the value stored in the index for a team-role field, replacing a
 * role name with that role's numeric id as text. A value that matches no role, or a failed role
 * lookup, passes through unchanged.
 */
package com.pridedor.team.customfield.role;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.util.IndexValueConverter;
import com.pridedor.team.api.role.TeamRole;
import com.pridedor.team.api.role.TeamRoleService;

import java.util.Collection;

public class TeamRoleIndexValueConverter implements IndexValueConverter {
    private final TeamRoleService teamRoleService;

    public TeamRoleIndexValueConverter(TeamRoleService teamRoleService) {
        this.teamRoleService = teamRoleService;
    }

    private String convertToIndexValue(final String value) {
        final ServiceOutcome<Collection<TeamRole>> outcome = teamRoleService.getTeamRoles();
        if (!outcome.isValid()) {
            return value;
        }

        // The name match is exact and case-sensitive, and the first match wins: "Developer" with
        // id 4 gives "4". An unmatched value, such as a literal "4", is returned as it is.
        return outcome.get().stream().filter(role -> role.getName().equals(value)).map(TeamRole::getId).map(String::valueOf)
                .findFirst().orElse(value);
    }

    public String convertToIndexValue(QueryLiteral queryLiteral) {
        return convertToIndexValue(queryLiteral.asString());
    }
}
