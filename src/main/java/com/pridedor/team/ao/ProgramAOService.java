/*
 * Storage contract for programs: lookup by id, name or team, listing all programs or those a user
 * manages, and create, update and delete. It also covers unlinking teams from a program. The
 * methods that write carry Active Objects' @Transactional annotation.
 */
package com.pridedor.team.ao;

import com.atlassian.activeobjects.tx.Transactional;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.Program;
import com.pridedor.team.api.Team;

import java.util.Collection;
import java.util.List;

public interface ProgramAOService {
    Program getProgram(int id);
    @Transactional
    Program createProgram(Program program);
    @Transactional
    boolean deleteProgram(int programId);
    @Transactional
    Program updateProgram(Program program);
    List<Team> getProgramTeams(Program program);
    Program getProgramByName(String programName);
    Collection<Program> getPrograms();
    Program getProgramByTeam(int teamId);
    @Transactional
    void removeTeamsFromProgram(int programId);
    @Transactional
    boolean removeProgramFromTeam(int teamId);
    List<Program> getProgramsWhereUserIsManager(TempoUser tempoUser);
}
