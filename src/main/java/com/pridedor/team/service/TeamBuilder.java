package com.pridedor.team.service;

import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.api.Team;

/**
 * Builds the Team of a stored team model, its users resolved through the repository.
 */
public class TeamBuilder {
    private final TeamModel teamModel;
    private final UserRepository userRepository;

    public TeamBuilder(TeamModel teamModel, UserRepository userRepository) {
        this.teamModel = teamModel;
        this.userRepository = userRepository;
    }

    public Team build() {
        return teamModel.toTeam(userRepository);
    }
}
