package com.pridedor.team.api.event;

import com.pridedor.team.api.TeamDto;

/**
 * A change to one team, published after the change is stored.
 */
public abstract class TeamEvent {
    private final TeamDto team;

    protected TeamEvent(TeamDto team) {
        this.team = team;
    }

    public TeamDto getTeam() {
        return team;
    }
}
