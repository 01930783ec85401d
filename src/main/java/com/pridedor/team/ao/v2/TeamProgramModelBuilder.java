/*
 * Converts stored entities into API and model objects: toProgram copies a program's id and name
 * and looks up its manager, and toTeam wraps a team entity in a TeamModel and attaches the
 * converted program when the team has one. Both return null for a null entity.
 */
package com.pridedor.team.ao.v2;

import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.ao.ProgramEntity;
import com.pridedor.team.ao.TeamEntity;
import com.pridedor.team.api.Program;
import com.pridedor.team.service.ProgramImpl;

public class TeamProgramModelBuilder {

    public static Program toProgram(ProgramEntity programEntity, UserRepository userRepository) {
        if (programEntity == null) {
            return null;
        }
        ProgramImpl.Builder builder = new ProgramImpl.Builder();
        builder.id(programEntity.getID());
        builder.name(programEntity.getName());
        // The entity holds only the manager's key, so the repository lookup is what turns it into
        // a user object.
        builder.manager(userRepository.getUserByKey(programEntity.getManager()));
        return builder.build();
    }

    public static TeamModel toTeam(TeamEntity team, UserRepository userRepository) {
        if (team == null) {
            return null;
        }

        TeamModel teamModel = new TeamModel(team);
        if (team.getProgram() != null) {
            teamModel.setProgram(toProgram(team.getProgram(), userRepository));
        }
        return teamModel;
    }
}
