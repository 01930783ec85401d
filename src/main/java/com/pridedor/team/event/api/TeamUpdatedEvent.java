/*
 * Marks a team's update; it adds no state and just hands the TeamDto to TeamEvent.
 */
package com.pridedor.team.event.api;

import com.pridedor.team.api.TeamDto;
import com.pridedor.team.api.event.TeamEvent;

public class TeamUpdatedEvent extends TeamEvent {

    public TeamUpdatedEvent(TeamDto team) {
        super(team);
    }
}
