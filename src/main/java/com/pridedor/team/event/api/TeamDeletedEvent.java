/*
 * Marks a team's deletion; it adds no state and just hands the TeamDto to TeamEvent.
 */
package com.pridedor.team.event.api;

import com.pridedor.team.api.TeamDto;
import com.pridedor.team.api.event.TeamEvent;

public class TeamDeletedEvent extends TeamEvent {

    public TeamDeletedEvent(TeamDto team) {
        super(team);
    }
}
