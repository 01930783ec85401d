/*
 * Converts a team name into the team id string used in searches, and falls back to the input text
 * when no team has that name.
 */
package com.pridedor.team.customfield;

import com.atlassian.jira.jql.operand.QueryLiteral;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamManager;

public class TeamIndexValueConverterImpl implements TeamIndexValueConverter {

    private TeamManager teamManager;

    public TeamIndexValueConverterImpl(TeamManager teamManager) {
        this.teamManager = teamManager;
    }

    public String convertToIndexValue(QueryLiteral rawValue) {
        // The literal is stringified first, so a numeric literal 42 is looked up as the name "42".
        return convertToIndexValue(rawValue.asString());
    }

    public String convertToIndexValue(String value) {
        Team team = teamManager.getTeamByName(value);
        if (team != null) {
            return String.valueOf(team.getId());
        }
        // For example "42", when no team is named "42", is returned as "42", which lets id strings
        // pass through unchanged.
        return value;
    }
}
