/*
 * Works out which users hold a named permission on a team and which teams a user may act on. It
 * combines stored permission grants for users and groups, the team lead and, for
 * "tempo.teams.browse.team", the team's active members. Per-team checks call the permission and
 * team services directly. The list of teams per user goes through a cache keyed by permission key
 * and user, which an inner loader fills by calling getTeamsWhereUserHasPermissionForCaching. Event
 * listeners clear or prune that cache, but they only receive events once afterPropertiesSet has
 * registered the bean with the event publisher. Overloads for the older User and ApplicationUser
 * types either convert and delegate, or repeat the same steps on those types.
 */
package com.pridedor.team.service.permission;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.event.api.EventListener;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.platform.api.cache.CacheExpirationPolicyBuilder;
import com.pridedor.platform.api.cache.ObjectCache;
import com.pridedor.platform.api.cache.ObjectCacheFactory;
import com.pridedor.platform.api.event.EventPublisher;
import com.pridedor.platform.api.time.SystemTime;
import com.pridedor.platform.api.user.GroupRepository;
import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.platform.jira.user.JiraUserUtils;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.ao.v2.member.TeamMemberModel;
import com.pridedor.team.ao.v2.permission.TeamPermissionAOService;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.event.TeamCreatedEvent;
import com.pridedor.team.api.event.TeamDeletedEvent;
import com.pridedor.team.api.event.TeamUpdatedEvent;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.api.permission.TeamPermissionManager;
import com.pridedor.team.internal.event.ProgramEvent;
import com.pridedor.team.service.TeamBuilder;
import com.pridedor.team.service.util.TempoTeamsGroupManager;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamPermissionManagerImpl implements TeamPermissionManager, InitializingBean, DisposableBean {

    /**
     * Used by the cache loader to write a debug line each time an entry is computed.
     */
    private final Log log = LogFactory.getLog(this.getClass());

    private final TeamPermissionAOService aoService;
    private final TeamAOService teamAOService;
    private final UserRepository userRepository;
    private final TempoPermissionManager tempoPermissionManager;
    private final TempoTeamsGroupManager tempoTeamsGroupManager;
    private final EventPublisher eventPublisher;
    private final SystemTime systemTime;
    private final GroupRepository groupRepository;

    /**
     * Maps a (permission key, user) pair to the teams that user can reach with that key. Entries
     * are computed on demand by TeamsWhereUserHasPermissionLoader, expire under the 30-minute
     * policy set in the constructor, and are dropped or pruned by the event listeners below.
     */
    private final ObjectCache<Pair<String, TempoUser>, Set<Team>> teamsWhereUserHasPermissionCache;

    @Autowired
    public TeamPermissionManagerImpl(TeamPermissionAOService aoService,
                                     TeamAOService teamAOService,
                                     UserRepository userRepository,
                                     TempoPermissionManager tempoPermissionManager,
                                     TempoTeamsGroupManager tempoTeamsGroupManager,
                                     ObjectCacheFactory objectCacheFactory,
                                     EventPublisher eventPublisher,
                                     SystemTime systemTime,
                                     GroupRepository groupRepository) {
        this.aoService = aoService;
        this.teamAOService = teamAOService;
        this.userRepository = userRepository;
        this.tempoPermissionManager = tempoPermissionManager;
        this.tempoTeamsGroupManager = tempoTeamsGroupManager;
        // The cache name is the class name with "teams.per.permission" appended directly, so it is
        // unique to this class. The loader is an inner class, so it reads this instance's services
        // when it computes an entry.
        teamsWhereUserHasPermissionCache = objectCacheFactory.getCache(getClass().getName() + "teams.per.permission", new TeamsWhereUserHasPermissionLoader(), CacheExpirationPolicyBuilder.minutes(30L));
        this.eventPublisher = eventPublisher;
        this.systemTime = systemTime;
        this.groupRepository = groupRepository;
    }

    @EventListener
    public void teamCreated(TeamCreatedEvent teamCreatedEvent) {
        // Creating a team can add it to any user's cached set, for example through lead,
        // membership or a global admin, so every entry is dropped instead of trying to work out
        // which users are affected.
        this.teamsWhereUserHasPermissionCache.removeAll();
    }

    @EventListener
    public void teamDeleted(TeamDeletedEvent teamDeletedEvent) {
        // A deletion only removes a team, so the cached sets are pruned in place rather than
        // discarded, and other teams stay cached.
        for (Pair<String, TempoUser> key : teamsWhereUserHasPermissionCache.getKeys()) {
            Set<Team> teams = teamsWhereUserHasPermissionCache.get(key);
            // Iterables.find with a null default returns null when the set holds no team with the
            // deleted id, so sets that never contained the team are left untouched.
            Team team = Iterables.find(teams, Team.Predicates.withId(teamDeletedEvent.getTeam().getId()), null);
            if (team != null) {
                // This mutates the set object held by the cache, which is the same set
                // getTeamsWhereUserHasPermission hands to callers.
                teams.remove(team);
            }
        }
    }

    @EventListener
    public void teamUpdated(TeamUpdatedEvent teamUpdatedEvent) {
        // An update can change the lead, members or grants, and any of these can move a team into
        // or out of any user's set, so the whole cache is cleared.
        teamsWhereUserHasPermissionCache.removeAll();
    }

    @EventListener
    public void onProgramChangeEvent(ProgramEvent programEvent) {
        teamsWhereUserHasPermissionCache.removeAll();
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Without this registration none of the listeners above run, and cached team sets would
        // only refresh when they expire.
        eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        // Unregistering on shutdown stops the publisher from delivering events to a destroyed
        // bean.
        eventPublisher.unregister(this);
    }

    /**
     * Splits the cache key back into its permission key and user, and computes the value uncached.
     */
    private class TeamsWhereUserHasPermissionLoader implements ObjectCache.CacheLoader<Pair<String, TempoUser>, Set<Team>> {
        @Override
        public Set<Team> load(Pair<String, TempoUser> keys) {
            String permissionKey = keys.getLeft();
            TempoUser user = keys.getRight();
            // String.format runs on every load, even when debug logging is off. It also
            // dereferences the user, which getTeamsWhereUserHasPermission guarantees is non-null.
            log.debug(String.format("TeamsPerPermission.load for %s and %s", permissionKey, user.getKey()));

            return getTeamsWhereUserHasPermissionForCaching(permissionKey, user);
        }
    }

    @Override
    public boolean hasUserTeamPermission(String permissionKey, TempoUser user, Team team) {
        // A null team or user, or a blank key, always yields false, before any service is queried.
        if ((team == null) || (user == null) || StringUtils.isBlank(permissionKey)) {
            return false;
        }

        // The lead holds every permission on their own team, so this match is made by user key
        // before any permission record is read.
        if (team.getTempoLead() != null && team.getTempoLead().getKey().equals(user.getKey())) {
            return true;
        }

        // Only the browse permission counts team membership. For example, a user who is in a group
        // that is an active member of the team passes here for "tempo.teams.browse.team", but for
        // any other key they need an explicit grant checked below.
        if ("tempo.teams.browse.team".equals(permissionKey)) {
            // check users
            for (TeamMemberModel userMember : getActiveTeamMembersForType(team.getId(), TeamMember.Type.USER)) {
                // A member key may resolve to no user, which is why the result is null-checked
                // before comparing keys.
                TempoUser permissionUser = USER_KEY_TO_TEMPO_USER.apply(userMember.getMemberKey());
                // check the user in permissions
                if (permissionUser != null && permissionUser.getKey().equals(user.getKey())) {
                    return true;
                }
            }

            // check user groups
            for (TeamMemberModel groupMember : getActiveTeamMembersForType(team.getId(), TeamMember.Type.GROUP)) {
                // Group members are stored by key and resolved to a group first, so membership can
                // be tested by group name against the repository.
                TempoGroup group = tempoTeamsGroupManager.getTempoGroup(groupMember.getMemberKey());
                // check the user in the permission group
                if (group != null && groupRepository.isUserInGroup(user.getUsername(), group.getName())) {
                    return true;
                }
            }
        }

        // check users
        Set<TempoUser> usersWithPermission = Sets.newHashSet(Collections2.transform(aoService.getUsersForTeamPermission(permissionKey, team.getId()), USER_KEY_TO_TEMPO_USER));
        for (TempoUser permissionUser : usersWithPermission) {
            // check the user in permissions
            if (permissionUser != null && user.getKey().equals(permissionUser.getKey())) {
                return true;
            }
        }
        // check user groups
        for (String group : aoService.getGroupsForTeamPermission(permissionKey, team.getId())) {
            // check the user in the permission group
            if (groupRepository.isUserInGroup(user.getUsername(), group)) {
                return true;
            }
        }

        return false;
    }

    @Override
    @Deprecated
    public boolean hasUserTeamPermission(String permissionKey, User user, Team team) {
        // Converts the legacy user and reuses the ApplicationUser overload.
        return hasUserTeamPermission(permissionKey, ApplicationUsers.from(user), team);
    }

    @Override
    public boolean hasUserTeamPermission(String permissionKey, ApplicationUser user, Team team) {
        if ((team == null) || (user == null) || StringUtils.isBlank(permissionKey)) {
            return false;
        }

        // Unlike the TempoUser overload, this matches the lead and the permission holders by
        // username, not by user key.
        if (team.getTempoLead() != null && team.getTempoLead().getUsername().equals(user.getName())) {
            return true;
        }

        // Builds the full set of permission holders, including group expansion and, for browse,
        // active members, and then scans it for a matching name. This is costlier than the
        // early-exit checks in the TempoUser overload.
        for (User permissionUser : getUsersWithPermission(permissionKey, team)) {
            if (permissionUser != null && user.getName().equals(permissionUser.getName())) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean hasUserBrowseTeamPermission(TempoUser user, Team team) {
        // Browse access is granted either by the browse permission rules or by the team service's
        // membership test, which receives the user key together with the names of every group the
        // user is in.
        return (user != null) && (team != null) &&
                (hasUserTeamPermission("tempo.teams.browse.team", user, team) ||
                        teamAOService.isUserInTeam(user.getKey(), tempoTeamsGroupManager.getGroupNamesForUser(user), team.getId()));
    }

    @Override
    @Deprecated
    public boolean hasUserBrowseTeamPermission(User user, Team team) {
        return hasUserBrowseTeamPermission(ApplicationUsers.from(user), team);
    }

    @Override
    public boolean hasUserBrowseTeamPermission(ApplicationUser user, Team team) {
        return (user != null) && (team != null) &&
                (hasUserTeamPermission("tempo.teams.browse.team", user, team) ||
                        teamAOService.isUserInTeam(user.getKey(), tempoTeamsGroupManager.getGroupNamesForUser(user), team.getId()));
    }

    @Override
    @Deprecated
    public Set<User> getUsersWithPermission(String permissionKey, Team team) {
        // Reuses the ApplicationUser result and converts it to directory users. Any deduplication
        // therefore follows the final HashSet over the converted users.
        return Sets.newHashSet(ApplicationUsers.toDirectoryUsers(getUsersWithTeamPermission(permissionKey, team)));
    }

    @Override
    public Set<TempoUser> getTempoUsersWithTeamPermission(String permissionKey, Team team) {
        if (StringUtils.isBlank(permissionKey) || (team == null)) {
            // A fresh empty set is returned instead of null, so callers can iterate or add without
            // checks.
            return Sets.newHashSet();
        }

        // directly configured users
        Set<TempoUser> usersWithPermission = Sets.newHashSet(Collections2.transform(aoService.getUsersForTeamPermission(permissionKey, team.getId()), USER_KEY_TO_TEMPO_USER));

        // users from configured groups
        for (String group : aoService.getGroupsForTeamPermission(permissionKey, team.getId())) {
            // A null group lookup is skipped rather than failing, so a grant on a group that
            // resolves to no members adds nobody.
            Collection<TempoUser> groupUsers = tempoTeamsGroupManager.getTempoUsersInGroup(group);
            if (groupUsers != null)
                usersWithPermission.addAll(groupUsers);
        }

        // team lead
        usersWithPermission.add(team.getTempoLead());

        // logic for browse team permission
        if ("tempo.teams.browse.team".equals(permissionKey)) {
            // users added directly to the team
            for (TeamMemberModel userMember : getActiveTeamMembersForType(team.getId(), TeamMember.Type.USER)) {
                usersWithPermission.add(USER_KEY_TO_TEMPO_USER.apply(userMember.getMemberKey()));
            }
            // users from added groups to the team
            for (TeamMemberModel groupMember : getActiveTeamMembersForType(team.getId(), TeamMember.Type.GROUP)) {
                TempoGroup group = tempoTeamsGroupManager.getTempoGroup(groupMember.getMemberKey());
                if (group != null) {
                    Collection<TempoUser> groupUsers = tempoTeamsGroupManager.getTempoUsersInGroup(group.getName());
                    if (groupUsers != null)
                        usersWithPermission.addAll(groupUsers);
                }
            }
        }

        // Collections2.filter gives a view, so it is copied into a new set. The returned set
        // contains no null, whether it came from a missing lead, an unresolved member key or a
        // null group entry.
        return Sets.newHashSet(Collections2.filter(usersWithPermission, Predicates.notNull()));
    }

    @Override
    @Deprecated
    public Set<ApplicationUser> getUsersWithTeamPermission(String permissionKey, Team team) {
        if (StringUtils.isBlank(permissionKey) || (team == null)) {
            return Sets.newHashSet();
        }

        // directly configured users
        Set<ApplicationUser> usersWithPermission = Sets.newHashSet(Collections2.transform(aoService.getUsersForTeamPermission(permissionKey, team.getId()), USER_KEY_TO_USER));

        // users from configured groups
        for (String group : aoService.getGroupsForTeamPermission(permissionKey, team.getId())) {
            Collection<ApplicationUser> groupUsers = tempoTeamsGroupManager.getUsersInGroup(group);
            if (groupUsers != null)
                usersWithPermission.addAll(groupUsers);
        }

        // team lead
        usersWithPermission.add(JiraUserUtils.toApplicationUser(team.getTempoLead()));

        // logic for browse team permission
        if ("tempo.teams.browse.team".equals(permissionKey)) {
            // users added directly to the team
            for (TeamMemberModel userMember : getActiveTeamMembersForType(team.getId(), TeamMember.Type.USER)) {
                usersWithPermission.add(USER_KEY_TO_USER.apply(userMember.getMemberKey()));
            }
            // users from added groups to the team
            for (TeamMemberModel groupMember : getActiveTeamMembersForType(team.getId(), TeamMember.Type.GROUP)) {
                TempoGroup group = tempoTeamsGroupManager.getTempoGroup(groupMember.getMemberKey());
                if (group != null) {
                    Collection<ApplicationUser> groupUsers = tempoTeamsGroupManager.getUsersInGroup(group.getName());
                    if (groupUsers != null)
                        usersWithPermission.addAll(groupUsers);
                }
            }
        }

        return Sets.newHashSet(Collections2.filter(usersWithPermission, Predicates.notNull()));
    }

    private List<TeamMemberModel> getActiveTeamMembersForType(int teamId, TeamMember.Type type) {
        // Membership is evaluated against the current date from SystemTime, so the same team can
        // yield different members on different days, and tests can control the result through
        // SystemTime.
        return teamAOService.getActiveTeamMembers(teamId, type, systemTime.currentSystemTime().toLocalDate());
    }

    @Override
    @Deprecated
    public Set<Team> getTeamsWhereUserHasPermission(String permissionKey, User user) {
        return getTeamsWhereUserHasPermission(permissionKey, ApplicationUsers.from(user));
    }

    @Override
    @Deprecated
    public Set<Team> getTeamsWhereUserHasPermission(String permissionKey, ApplicationUser user) {
        // Both legacy overloads end up here, and in turn at the cached TempoUser version.
        return getTeamsWhereUserHasPermission(permissionKey, JiraUserUtils.toTempoUser(user));
    }

    @Override
    public Set<Team> getTeamsWhereUserHasPermission(String permissionKey, TempoUser user) {
        Set<Team> retVal = Sets.newHashSet();
        // A null user returns a new empty set and never touches the cache, since the key pair and
        // the loader both need a user.
        if (user == null)
            return retVal;

        // The permission key is not checked for blankness here. A blank key is cached like any
        // other and reaches the loader, where it matches neither branch's browse logic.
        return teamsWhereUserHasPermissionCache.get(Pair.of(permissionKey, user));
    }

    /**
     * Computes the uncached value for one cache entry. It collects team models from several
     * sources into one set, then builds Team objects from them.
     */
    private Set<Team> getTeamsWhereUserHasPermissionForCaching(String permissionKey, TempoUser user) {
        // get all the teams where user has specified permission
        Set<Team> retVal = Sets.newHashSet();
        Set<TeamModel> teamModels = Sets.newHashSet();
        if ("tempo.teams.browse.team".equals(permissionKey)) {
            // global team administrators may browse every team
            if (tempoPermissionManager.hasUserGlobalPermission("GLOBAL_TEMPO_TEAM_ADMINISTRATOR", user)) {
                // get all the teams
                teamModels.addAll(teamAOService.getTeams());
            } else {
                // get teams where user is team lead, has the permission or is member
                teamModels.addAll(getTeamsWhereUserIsLead(user.getKey()));

                // The group names are looked up once and shared by the permission query and the
                // membership query, so a grant or membership through any of the user's groups
                // counts.
                Collection<String> userGroups = tempoTeamsGroupManager.getGroupNamesForUser(user);
                teamModels.addAll(aoService.getTeamsForUserWithPermission(permissionKey, user.getKey(), userGroups));

                teamModels.addAll(teamAOService.getUserTeams(user.getKey(), userGroups));
            }
        } else {
            // get teams where user is team lead or has the permission
            teamModels.addAll(getTeamsWhereUserIsLead(user.getKey()));

            Collection<String> userGroups = tempoTeamsGroupManager.getGroupNamesForUser(user);
            teamModels.addAll(aoService.getTeamsForUserWithPermission(permissionKey, user.getKey(), userGroups));
        }

        // Each model is built into a Team through MODEL_TO_TEAM as the view is copied into the
        // result set.
        retVal.addAll(Collections2.transform(teamModels, MODEL_TO_TEAM));

        return retVal;
    }

    @Nullable
    @Override
    @Deprecated
    public Team getTeamWhereUserHasPermission(String permissionKey, User user, int id) {
        return getTeamWhereUserHasPermission(permissionKey, ApplicationUsers.from(user), id);
    }

    @Nullable
    @Override
    @Deprecated
    public Team getTeamWhereUserHasPermission(String permissionKey, ApplicationUser user, int id) {
        // Returns null for a blank key, a null user, an unknown team id, or a team the user lacks
        // the permission on. The lookup is not cached.
        if (StringUtils.isBlank(permissionKey) || (user == null)) {
            return null;
        }

        TeamModel teamModel = teamAOService.getTeam(id);
        if (teamModel != null) {
            // The team is built before the check because the permission logic needs its lead and
            // id as a Team.
            Team team = new TeamBuilder(teamModel, userRepository).build();
            if (hasUserTeamPermission(permissionKey, user, team)) {
                return team;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public Team getTeamWhereUserHasPermission(String permissionKey, TempoUser user, int id) {
        // Same as the ApplicationUser overload, but it checks through the TempoUser rules, which
        // compare lead and holders by key.
        if (StringUtils.isBlank(permissionKey) || (user == null)) {
            return null;
        }

        TeamModel teamModel = teamAOService.getTeam(id);
        if (teamModel != null) {
            Team team = new TeamBuilder(teamModel, userRepository).build();
            if (hasUserTeamPermission(permissionKey, user, team)) {
                return team;
            }
        }
        return null;
    }

    @Override
    @Deprecated
    public boolean hasUserTeamPermission(String permissionKey, User user) {
        // Converts the legacy user and reuses the ApplicationUser overload.
        return hasUserTeamPermission(permissionKey, ApplicationUsers.from(user));
    }

    @Override
    @Deprecated
    public boolean hasUserTeamPermission(String permissionKey, ApplicationUser user) {
        // This global form asks whether the user holds the key on any team at all, and does not
        // look at one specific team.
        if (user == null || StringUtils.isBlank(permissionKey)) {
            return false;
        }
        Collection<TeamModel> leadTeams = getTeamsWhereUserIsLead(ApplicationUsers.getKeyFor(user));
        // Leading any team is enough to return true. Otherwise the AO service is asked about
        // direct or group grants, using group names looked up by username. Team membership is
        // never considered, even for the browse key.
        return !leadTeams.isEmpty() || aoService.userHasPermission(permissionKey, user.getKey(), tempoTeamsGroupManager.getGroupNamesForUser(user.getName()));
    }

    @Override
    public boolean hasUserTeamPermission(String permissionKey, TempoUser user) {
        if (user == null || StringUtils.isBlank(permissionKey)) {
            return false;
        }
        Collection<TeamModel> leadTeams = getTeamsWhereUserIsLead(user.getKey());
        // Same rule as the ApplicationUser overload: lead of any team, or holder of a direct or
        // group grant, with membership ignored.
        return !leadTeams.isEmpty() || aoService.userHasPermission(permissionKey, user.getKey(), tempoTeamsGroupManager.getGroupNamesForUser(user.getUsername()));
    }

    /**
     * These function fields are initialised before the constructor body assigns userRepository,
     * but they only read the field when applied, by which time it is set.
     */
    private Function<TeamModel, Team> MODEL_TO_TEAM = new Function<TeamModel, Team>() {
        @Override
        public Team apply(@Nullable TeamModel teamModel) {
            return new TeamBuilder(teamModel, userRepository).build();
        }
    };

    private Function<String, ApplicationUser> USER_KEY_TO_USER = new Function<String, ApplicationUser>() {
        @Override
        public ApplicationUser apply(@Nullable String userKey) {
            // If the key resolves to no user, any null the conversion returns is removed by the
            // final null filter in getUsersWithTeamPermission.
            return JiraUserUtils.toApplicationUser(userRepository.getUserByKey(userKey));
        }
    };

    private Function<String, TempoUser> USER_KEY_TO_TEMPO_USER = new Function<String, TempoUser>() {
        @Override
        public TempoUser apply(@Nullable String userKey) {
            // Can return null for an unknown key. Callers either null-check the result or filter
            // nulls out afterwards.
            return userRepository.getUserByKey(userKey);
        }
    };

    /**
     * Used by the cache loader and both global permission checks, so lead status is decided in one
     * place.
     */
    private Collection<TeamModel> getTeamsWhereUserIsLead(String userKey) {
        return teamAOService.getTeamsWhereUserIsLead(userKey);
    }
}
