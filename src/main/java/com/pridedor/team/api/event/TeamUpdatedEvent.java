/*
 * Concrete team event that hands the given TeamDto to TeamEvent's constructor.
 */
package com.pridedor.team.api.event;

import com.pridedor.team.api.TeamDto;

public class TeamUpdatedEvent extends TeamEvent
{
    public TeamUpdatedEvent(TeamDto team)
    {
        super(team);
    }
}
