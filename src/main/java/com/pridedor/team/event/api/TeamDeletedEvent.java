package com.pridedor.team.event.api;

import com.pridedor.team.api.TeamDto;

/**
 * Adds no state of its own; only the class type marks a team deletion.
 */
public class TeamDeletedEvent extends TeamEvent {

    public TeamDeletedEvent(TeamDto team) {
        super(team);
    }
}
