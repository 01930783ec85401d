package com.pridedor.team.api;

import com.atlassian.jira.bc.ServiceOutcome;

/**
 * Deletes a team with everything that hangs on it.
 */
public interface DeleteTeamCommand {
    ServiceOutcome execute(Team team);
}
