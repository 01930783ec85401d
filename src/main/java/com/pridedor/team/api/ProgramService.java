/*
 * Declares the program operations, each returning a ServiceOutcome that carries either a value or
 * errors, except deleteProgram, which returns a plain ServiceResult with no value. A program's
 * teams can be requested by id, by name or by passing a Program object.
 */
package com.pridedor.team.api;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;
import com.pridedor.platform.api.user.TempoUser;

import java.util.Collection;

/**
 * Programs (groups of teams with a manager), with the caller's permissions checked.
 */
public interface ProgramService {
    ServiceOutcome<Collection<Program>> getPrograms();

    ServiceOutcome<Program> getProgram(int id);

    ServiceOutcome<Program> getProgramByName(String programName);

    ServiceOutcome<Collection<Program>> getProgramsWhereUserIsManager(TempoUser user);

    ServiceOutcome<Program> createProgram(Program program);

    ServiceOutcome<Program> updateProgram(Program program);

    ServiceResult deleteProgram(int id);

    ServiceOutcome<Collection<Team>> getProgramTeams(int programId);

    ServiceOutcome<Collection<Team>> getProgramTeamsByName(String programName);

    ServiceOutcome<Collection<Team>> getProgramTeams(Program program);
}
