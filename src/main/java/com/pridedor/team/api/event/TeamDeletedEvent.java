/*
 * Concrete team event that hands the given TeamDto to TeamEvent's constructor.
 */
package com.pridedor.team.api.event;

import com.pridedor.team.api.TeamDto;

public class TeamDeletedEvent extends TeamEvent {
    public TeamDeletedEvent(TeamDto team)
    {
        super(team);
    }
}
