/*
 * Manages links between teams and scopes. It adds and removes links by team id and lists a team's
 * links. It also looks up the links or linked teams for one scope id, or the teams for several
 * scope ids, of a given type. Results come wrapped in a ServiceOutcome, or a ServiceResult for
 * removal.
 */
package com.pridedor.team.api.link;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;
import com.pridedor.team.api.Team;

import java.util.Collection;

public interface TeamLinkService
{
    ServiceOutcome<TeamLink> addLink( int teamId, TeamLink teamLink );

    ServiceResult removeLink( int teamId, int teamLinkId );

    ServiceOutcome<Collection<TeamLink>> getLinks( int teamId );

    ServiceOutcome<Collection<TeamLink>> getScopeLinks( long scopeId, TeamLink.Type optionType );

    ServiceOutcome<Collection<Team>> getTeamsForScope( long scopeId, TeamLink.Type optionType );

    ServiceOutcome<Collection<Team>> getTeamsByScopeIds( Collection<Long> scopeId, TeamLink.Type optionType );

    ServiceOutcome<TeamLink> getLink( int teamId );
}
