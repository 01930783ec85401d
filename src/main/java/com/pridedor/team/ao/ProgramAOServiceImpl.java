/*
 * Active Objects storage for programs. Reads by id go through a 30-minute cache that ProgramLoader
 * fills. A second 30-minute cache, keyed by Program, maps a program to its teams through
 * ProgramTeamsLoader. Update, delete and team unlinking evict the affected cache entries and
 * dispatch program change events carrying the ids of the teams involved. Entities become Program
 * objects through TeamProgramModelBuilder, which is given the user repository.
 */
package com.pridedor.team.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.google.common.collect.Lists;
import com.pridedor.core.cache.api.CacheObject;
import com.pridedor.platform.api.cache.CacheExpirationPolicyBuilder;
import com.pridedor.platform.api.cache.ObjectCache;
import com.pridedor.platform.api.cache.ObjectCacheFactory;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.ao.ProgramEntity.PROGRAM;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.ao.v2.TeamProgramModelBuilder;
import com.pridedor.team.api.Program;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamEventManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;
import net.java.ao.Entity;
import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ProgramAOServiceImpl implements ProgramAOService {
    private final Log log = LogFactory.getLog(this.getClass());
    private final ActiveObjects ao;
    private final UserRepository userRepository;
    private final TeamEventManager teamEventManager;
    /**
     * Keyed by program id. Values are wrapped in CacheObject and unwrapped in getProgram.
     */
    private final ObjectCache<Integer, CacheObject<Program>> programCache;
    /**
     * Keyed by the Program object itself, so an eviction only hits when the given Program equals
     * the cached key.
     */
    private final ObjectCache<Program, List<Team>> programTeamsCache;


    @Autowired
    public ProgramAOServiceImpl(final ActiveObjects ao,
                                final ObjectCacheFactory objectCacheFactory,
                                final TeamEventManager teamEventManager,
                                final UserRepository userRepository) {
        this.ao = ao;
        this.teamEventManager = teamEventManager;
        this.userRepository = userRepository;
        // Both cache names are derived from the class name plus distinct suffixes, which keeps the
        // two caches apart. Each expires entries after 30 minutes.
        this.programCache = objectCacheFactory.getCache(getClass().getName() + ".program.cache", new ProgramLoader(), CacheExpirationPolicyBuilder.minutes(30));
        this.programTeamsCache = objectCacheFactory.getCache(getClass().getName() + ".program.teams.cache", new ProgramTeamsLoader(), CacheExpirationPolicyBuilder.minutes(30));
    }

    @Override
    public Collection<Program> getPrograms() {
        // Selects the PROGRAM columns joined with commas, "ID,NAME,MANAGER". Entities are streamed
        // straight into the list without going through programCache.
        final Query query = Query.select(getProgramFieldNames());
        final List<Program> programs = Lists.newArrayList();
        ao.stream(ProgramEntity.class, query, entity -> programs.add(TeamProgramModelBuilder.toProgram(entity, userRepository)));
        return programs;
    }

    @Override
    public List<Program> getProgramsWhereUserIsManager(TempoUser user) {
        final List<Program> programs = Lists.newArrayList();
        // A null user yields an empty list instead of querying.
        if (user != null) {
            streamProgramsWhereUserIsManager(programs, user.getKey());
        }
        return programs;
    }

    private void streamProgramsWhereUserIsManager(List<Program> programs, String userKey) {
        final Query query = Query.select(getProgramFieldNames())
                .where(PROGRAM.MANAGER + " = ?", userKey);
        ao.stream(ProgramEntity.class, query, entity -> programs.add(TeamProgramModelBuilder.toProgram(entity, userRepository)));
    }

    @Override
    public Program getProgram(int id) {
        // On a miss, ProgramLoader reads the entity. updateProgram and deleteProgram evict the
        // entry so that the next read reloads it.
        return programCache.get(id).getValue();
    }

    @Override
    public Program getProgramByName(String programName) {
        final ProgramEntity[] programEntities = ao.find(ProgramEntity.class,
                Query.select().where(PROGRAM.NAME + " = ?", programName));
        // No match returns null. With several matches, a warning is logged and the first entity
        // returned wins.
        if (programEntities.length != 0) {
            if (programEntities.length > 1) {
                this.log.warn("More the one program with name: " + programName);
            }
            return TeamProgramModelBuilder.toProgram(programEntities[0], userRepository);
        }
        return null;
    }


    @Override
    public Program getProgramByTeam(int teamId) {
        final List<Program> programs = Lists.newArrayList();
        // Joins program to team on team.PROGRAM_ID and filters on the team id. For example, team 7
        // linked to program 3 yields program 3.
        final Query query = Query.select(StringUtils.join(PROGRAM.values(), ","))
                .where("team." + TeamEntity.TeamColumns.ID + " = ?", teamId)
                .alias(ProgramEntity.class, "program")
                .alias(TeamEntity.class, "team")
                .join(TeamEntity.class, "program." + PROGRAM.ID + " = team." + TeamEntity.TeamColumns.PROGRAM_ID);
        ao.stream(ProgramEntity.class, query,
                entity -> programs.add(TeamProgramModelBuilder.toProgram(entity, userRepository)));

        // As with names, no row gives null and several rows log a warning and return the first.
        if (!programs.isEmpty()) {
            if (programs.size() > 1) {
                this.log.warn("Team with team id: " + teamId + " is connected to more than one program");
            }
            return programs.get(0);
        }
        return null;
    }

    @Override
    public Program createProgram(Program program) {
        // The name goes into the create call itself because the entity marks it @NotNull. The
        // manager is set afterwards, only when present, and then saved.
        ProgramEntity programEntity = ao.create(ProgramEntity.class, new DBParam(PROGRAM.NAME.name(), program.getName()));
        if (program.getTempoManager() != null) {
            programEntity.setManager(program.getTempoManager().getKey());
        }
        programEntity.save();
        // The new program is not placed in programCache. The first getProgram for its id loads it.
        return TeamProgramModelBuilder.toProgram(programEntity, userRepository);
    }

    @Override
    public Program updateProgram(Program program) {
        ProgramEntity programEntity = ao.get(ProgramEntity.class, program.getId());
        if (programEntity != null) {
            programEntity.setName(program.getName());
            TempoUser manager = program.getTempoManager();
            // A null manager clears the stored manager key.
            programEntity.setManager(manager != null ? manager.getKey() : null);
            programEntity.save();
            // Both caches are evicted after the save, so later cached reads see the new name and
            // manager.
            programTeamsCache.remove(program);
            programCache.remove(program.getId());
            // Every team still linked to the program is named in the change event.
            TeamEntity[] teams = programEntity.getTeams();
            List<Integer> teamIds = Arrays.stream(teams)
                    .map(Entity::getID)
                    .collect(Collectors.toList());
            teamEventManager.dispatchProgramChangeEvent(teamIds);
        }
        return TeamProgramModelBuilder.toProgram(programEntity, userRepository);
    }

    @Override
    public boolean deleteProgram(int programId) {
        final ProgramEntity programEntity = ao.get(ProgramEntity.class, programId);
        if (programEntity != null) {
            // Teams are unlinked before the delete, so no team keeps this program's id.
            // programTeamsCache is already evicted inside removeTeamsFromProgram, so only
            // programCache is evicted here.
            removeTeamsFromProgram(programEntity.getID());
            ao.delete(programEntity);
            programCache.remove(programId);
            return true;
        }
        return false;
    }

    @Override
    public void removeTeamsFromProgram(int programId) {
        final ProgramEntity programEntity = ao.get(ProgramEntity.class, programId);
        if (programEntity != null) {
            final List<Integer> teamIds = Lists.newArrayList();
            // Each linked team has its program reference cleared and saved, and its id is
            // collected for the event.
            for (TeamEntity teamEntity : programEntity.getTeams()) {
                removeProgram(teamEntity);
                teamIds.add(teamEntity.getID());
            }
            // A Program is built from the entity only to serve as the eviction key for
            // programTeamsCache.
            Program program = TeamProgramModelBuilder.toProgram(programEntity, userRepository);
            programTeamsCache.remove(program);
            // The event is dispatched even when the program had no teams, and then its id list is
            // empty.
            teamEventManager.dispatchProgramChangeEvent(teamIds);
        }
    }

    @Override
    public boolean removeProgramFromTeam(int teamId) {
        final TeamEntity teamEntity = ao.get(TeamEntity.class, teamId);
        // removeProgram does nothing for an unknown team, yet the event is still dispatched with
        // teamId. The return value reports whether the team existed.
        removeProgram(teamEntity);
        teamEventManager.dispatchProgramChangeEvent(Lists.newArrayList(teamId));
        return teamEntity != null;
    }

    @Override
    public List<Team> getProgramTeams(Program program) {
        // Reads teams straight from the database rather than through programTeamsCache.
        return getProgramTeamsFromDB(program);
    }

    private List<Team> getProgramTeamsFromDB(Program program) {
        List<Team> teams = Lists.newArrayList();
        ProgramEntity programEntity = ao.get(ProgramEntity.class, program.getId());
        // Each team is given the caller's Program instance rather than one reloaded from the
        // entity.
        for (TeamEntity teamEntity : programEntity.getTeams()) {
            teams.add(entityToTeam(teamEntity, program));
        }
        return teams;
    }

    private Team entityToTeam(TeamEntity teamEntity, Program program) {
        TeamModel teamModel = new TeamModel(teamEntity);
        teamModel.setProgram(program);
        return teamModel.toTeam(userRepository);
    }

    private void removeProgram(TeamEntity teamEntity) {
        if (teamEntity != null) {
            teamEntity.setProgram(null);
            teamEntity.save();
        }
    }

    private String getProgramFieldNames() {
        return StringUtils.join(ProgramEntity.PROGRAM.values(), ",");
    }

    /**
     * Fills programTeamsCache on a miss by reading the program's teams from the database.
     */
    private class ProgramTeamsLoader implements ObjectCache.CacheLoader<Program, List<Team>> {

        @Override
        public List<Team> load(Program program) {
            log.debug("ProgramTeamsLoader.load for " + program.getId());
            return getProgramTeamsFromDB(program);
        }
    }

    private class ProgramLoader implements ObjectCache.CacheLoader<Integer, CacheObject<Program>> {

        @Override
        public CacheObject<Program> load(@Nonnull Integer programId) {
            log.debug("ProgramLoader.load for " + programId);
            Program program = getProgramFromDB(programId);
            return new CacheObject<>(program);
        }

        /**
         * ao.get returns null for an unknown id, and that null is passed on to
         * TeamProgramModelBuilder as is.
         */
        private Program getProgramFromDB(int programId) {
            return TeamProgramModelBuilder.toProgram(ao.get(ProgramEntity.class, programId), userRepository);
        }
    }
}
