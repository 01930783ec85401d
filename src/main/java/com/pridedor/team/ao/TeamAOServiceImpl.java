/*
 * Stores teams, their members, dated memberships, roles and links in Active Objects tables, and
 * hands them out as model objects. Single teams, teams by lead and teams by user plus groups are
 * held in three caches built by the inner loaders; each write evicts the entries it may have made
 * stale and then tells the indexing helper or the team event manager what changed. A membership
 * spans a from date (inclusive) to a to date (exclusive), and a null date leaves that side open.
 * Most member queries join the member table to the membership table under the aliases "member" and
 * "membership" so they can filter on those dates. The default team role is created or chosen on
 * demand, and program events evict teams from the single-team cache.
 */
package com.pridedor.team.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.pridedor.core.cache.api.CacheObject;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.platform.api.cache.CacheExpirationPolicyBuilder;
import com.pridedor.platform.api.cache.ObjectCache;
import com.pridedor.platform.api.cache.ObjectCacheFactory;
import com.pridedor.platform.api.event.EventPublisher;
import com.pridedor.platform.api.time.SystemTime;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.ao.v2.TeamProgramModelBuilder;
import com.pridedor.team.ao.v2.member.TeamMemberEntity;
import com.pridedor.team.ao.v2.member.TeamMemberModel;
import com.pridedor.team.ao.v2.member.TeamsMembers;
import com.pridedor.team.ao.v2.membership.TeamMembershipEntity;
import com.pridedor.team.ao.v2.membership.TeamMembershipModel;
import com.pridedor.team.ao.v2.permission.TeamPermissionEntity;
import com.pridedor.team.ao.v2.role.TeamRoleEntity;
import com.pridedor.team.ao.v2.role.TeamRoleModel;
import com.pridedor.team.ao.v2.role.TeamRoleModelImpl;
import com.pridedor.team.api.TeamEventManager;
import com.pridedor.team.api.TeamImpl;
import com.pridedor.team.api.indexing.SingleMembershipDoc;
import com.pridedor.team.api.indexing.UsersMembershipDocs;
import com.pridedor.team.api.link.TeamLink;
import com.pridedor.team.api.member.MemberPeriod;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.internal.event.ProgramEvent;
import com.pridedor.team.rest.v2.TeamMembership;
import com.pridedor.team.rest.v2.TeamRole;
import com.pridedor.team.service.QueryBuilder;
import com.pridedor.team.service.indexing.MembershipIndexingHelper;
import com.pridedor.team.service.link.TeamLinkImpl;
import com.pridedor.team.service.util.TempoTeamsGroupManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamAOServiceImpl implements TeamAOService, InitializingBean, DisposableBean {
    /**
     * Table aliases used in joined queries, so a column can be written as "member.TEAM_ID"; TEAM
     * is also part of the single-team cache name.
     */
    private static final String TEAM = "team";
    private static final String MEMBER = "member";

    private static final String MEMBERSHIP = "membership";

    private static final String LINK = "link";

    /**
     * Appended to a column name to form a parameterised condition, for example a column plus
     * EQUALS gives "<column> = ?" and one plus EQUALS_AND gives "<column> = ? AND " ready for the
     * next condition.
     */
    private static final String EQUALS = " = ?";

    private static final String EQUALS_AND = " = ? AND ";
    /**
     * Placed between two copies of a date column so that an open (null) date also passes the
     * comparison, for example "TO_DATE IS NULL OR TO_DATE > ?".
     */
    private static final String IS_NULL_OR = " IS NULL OR ";

    /**
     * Name and i18n key of the role that is created when a default role is needed but none exists.
     */
    public static final String TEAM_ROLE_DEFAULT = "Member";

    public static final String TEAM_ROLE_DEFAULT_I18N_KEY = "tempo-teams.role.member";

    private final Log log = LogFactory.getLog(getClass());
    private final ActiveObjects ao;
    private final UserRepository userRepository;
    /**
     * Team model by team id; filled on a miss by TeamLoader and also overwritten by every query
     * that goes through cache().
     */
    private final ObjectCache<Integer, CacheObject<TeamModel>> teamCache;
    /**
     * Teams whose lead is the given user key; filled by LeadTeamsLoader and evicted per lead in
     * save() or all at once in deleteTeam().
     */
    private final ObjectCache<String, CacheObject<Collection<TeamModel>>> teamLeadCache;
    /**
     * Teams for a (user key, group names) pair, combining direct user membership and group
     * membership active today; filled by UserTeamsLoader and evicted through clearUserTeamCache or
     * cleared whole when a team changes.
     */
    private final ObjectCache<Pair<String, Collection<String>>, CacheObject<Collection<TeamModel>>> userTeamCache;
    private final TeamEventManager teamEventManager;
    private final MembershipIndexingHelper indexingHelper;
    private final EventPublisher eventPublisher;
    private final SystemTime systemTime;

    @Autowired
    public TeamAOServiceImpl(final ActiveObjects ao, final UserRepository userRepository,
                             final ObjectCacheFactory objectCacheFactory, final TeamEventManager teamEventManager,
                             final TempoTeamsGroupManager tempoTeamsGroupManager, final EventPublisher eventPublisher, SystemTime systemTime) {
        this.ao = ao;
        this.teamEventManager = teamEventManager;
        this.userRepository = userRepository;
        // Each cache gets a name derived from this class, a loader that runs on a miss, and a
        // 30-minute expiration policy.
        this.teamCache = objectCacheFactory.getCache(getClass().getName() + TEAM + ".cache",
                new TeamLoader(), CacheExpirationPolicyBuilder.minutes(30));

        this.teamLeadCache = objectCacheFactory.getCache(getClass().getName() + ".lead.teams.cache",
                new LeadTeamsLoader(), CacheExpirationPolicyBuilder.minutes(30));

        this.userTeamCache = objectCacheFactory.getCache(getClass().getName() + ".user.teams.cache",
                new UserTeamsLoader(), CacheExpirationPolicyBuilder.minutes(30));
        this.eventPublisher = eventPublisher;
        // The indexing helper is built here rather than injected, and shares the same team event
        // manager that this class calls directly.
        this.indexingHelper = new MembershipIndexingHelper(teamEventManager, tempoTeamsGroupManager);
        this.systemTime = systemTime;
    }

    /**
     * Evicts only the affected teams from the single-team cache; the lead and user caches are left
     * as they are, and the next getTeam call for an evicted id reloads it through TeamLoader.
     */
    @EventListener
    public void onProgramChangeEvent(ProgramEvent programEvent) {
        removeTeamsFromCache(programEvent.getAffectedTeamIds());
    }

    @Override
    public void destroy() {
        // Called by Spring on shutdown; it pairs with the registration in afterPropertiesSet so
        // this listener stops receiving program events.
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() {
        // Registers this bean for events once Spring has set it up; until then
        // onProgramChangeEvent is not called.
        eventPublisher.register(this);
    }

    @Override
    public List<TeamModel> getTeams() {
        final List<TeamModel> allTeams = Lists.newArrayList();
        // Reads every team row, and cache() stores each fresh model in the single-team cache, so a
        // full listing also refreshes that cache.
        ao.stream(TeamEntity.class, selectAllTeamFields(), teamEntity -> allTeams.add(cache(teamEntity)));
        return allTeams;
    }

    @Override
    public TeamModel getTeam(final int teamId) {
        // On a miss TeamLoader reads the row from the database; on a hit the cached model is
        // returned without a query.
        return teamCache.get(teamId).getValue();
    }

    @Override
    public List<TeamModel> getTeams(final Collection<Integer> ids) {
        final List<TeamModel> allTeams = Lists.newArrayList();
        // Returns an empty list without querying, so no IN clause is built from an empty id
        // collection.
        if (ids.isEmpty()) {
            return allTeams;
        }
        final QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.add(new QueryBuilder.InClause(TeamEntity.TeamColumns.ID.name(), ids));
        ao.stream(TeamEntity.class, queryBuilder.buildTeamQuery(), teamEntity -> allTeams.add(cache(teamEntity)));

        return allTeams;
    }

    /**
     * Builds the model with TeamProgramModelBuilder and overwrites the single-team cache entry
     * under the entity's id, then returns that same model.
     */
    private TeamModel cache(final TeamEntity teamEntity) {
        final TeamModel model = TeamProgramModelBuilder.toTeam(teamEntity, userRepository);
        teamCache.put(teamEntity.getID(), new CacheObject<>(model));
        return model;
    }

    @Override
    public TeamModel getByName(final String name) {
        final List<TeamModel> teams = Lists.newArrayList();
        // Every team with this exact name is cached, but only the first one streamed is returned;
        // null when none match.
        ao.stream(TeamEntity.class, selectAllTeamFields().where(TeamEntity.TeamColumns.NAME + EQUALS, name), teamEntity -> teams.add(cache(teamEntity)));

        if (!teams.isEmpty()) {
            return teams.iterator().next();
        }
        return null;
    }

    @Override
    public Collection<TeamModel> getPublicTeams() {
        List<TeamModel> teams = Lists.newArrayList();
        // Fetches teams whose public flag is true; each one also replaces its entry in the
        // single-team cache.
        ao.stream(TeamEntity.class, selectAllTeamFields().where(TeamEntity.TeamColumns.IS_PUBLIC + EQUALS, true), teamEntity -> teams.add(cache(teamEntity)));
        return teams;
    }

    @Override
    public TeamModel addTeam(final TeamModel model) {
        // The row is created with only its name, and save() then writes the remaining fields,
        // clears caches and dispatches the update event; the returned model is built from the
        // saved entity, so it carries the new id.
        final TeamEntity team = ao.create(TeamEntity.class, new DBParam(TeamEntity.TeamColumns.NAME.name(), model.getName()));
        return save(team, model);
    }

    @Override
    public TeamModel updateTeam(final TeamModel model) {
        // Unlike addTeam, this returns the model that was passed in rather than the one save()
        // rebuilds from the entity.
        final TeamEntity team = ao.get(TeamEntity.class, model.getId());
        save(team, model);
        return model;
    }

    /**
     * Copies the model onto the entity, saves it, dispatches the indexing event, then evicts this
     * team, all user-team entries and the lead entries for both the old and the new lead.
     */
    private TeamModel save(final TeamEntity team, final TeamModel model) {
        team.setName(model.getName());
        team.setMissionV2(model.getMission());
        team.setSummary(model.getSummary());
        // The old lead's cache entry is removed before setLead overwrites the column, because once
        // overwritten the old key can no longer be read from the entity.
        if (team.getLead() != null) {
            teamLeadCache.remove(team.getLead());
        }
        team.setLead(model.getLead());
        // A model without a program clears the entity's program; otherwise the program entity is
        // looked up by the model's program id.
        team.setProgram(model.getProgram() != null ? ao.get(ProgramEntity.class, model.getProgram().getId()) : null);
        // A null public flag in the model is stored as false.
        team.setIsPublic(BooleanUtils.toBooleanDefaultIfNull(model.isPublic(), false));
        team.save();
        indexingHelper.dispatchEventForUpdatedTeam(team);
        teamCache.remove(team.getID());
        // Every user-team entry may hold a stale copy of this team, so the whole cache is cleared
        // rather than looking for matching keys.
        userTeamCache.removeAll();
        if (model.getLead() != null) {
            teamLeadCache.remove(model.getLead());
        }
        return TeamProgramModelBuilder.toTeam(team, userRepository);
    }

    @Override
    public void deleteMember(final int memberId) {
        final TeamMemberEntity teamMemberEntity = ao.get(TeamMemberEntity.class, memberId);
        if (teamMemberEntity != null) {
            deleteMember(teamMemberEntity);
        }
    }

    /**
     * Removes each membership of the member, then the member itself, collecting one index document
     * per deleted membership, and sends them all in a single update event at the end.
     */
    private void deleteMember(final TeamMemberEntity member) {
        final Map<String, SingleMembershipDoc> membershipDocMap = Maps.newHashMap();
        // The member type is read once before the loop; each document records whether the key is a
        // group or a user name.
        final boolean isGroup = member.getMemberType().equals(TeamMember.Type.GROUP);
        for (final TeamMembershipEntity teamMembershipEntity : member.getMemberships()) {
            ao.delete(teamMembershipEntity);
            // The team id is read through the membership's member, after ao.delete has been called
            // on the membership row.
            indexingHelper.addToMapForDelete(membershipDocMap, member.getMemberKey(), isGroup,
                    teamMembershipEntity.getID(), teamMembershipEntity.getTeamMember().getTeam().getID());
        }
        // The member row is deleted only after all of its memberships, so no membership is left
        // pointing at a removed member.
        ao.delete(member);
        // A group member clears every user-team entry, a user member only the entries for that
        // user key.
        clearUserTeamCache(member.getMemberType(), member.getMemberKey());
        teamEventManager.dispatchMembershipUpdateEvent(membershipDocMap);
    }

    @Override
    public void deleteTeam(final int id) {
        final TeamEntity team = ao.get(TeamEntity.class, id);
        if (team != null) {
            if (team.getAllTeamMembers() != null) {
                for (final TeamMemberEntity member : team.getAllTeamMembers()) {
                    deleteMember(member);
                }
            }

            if (team.getTeamPermissions() != null) {
                for (final TeamPermissionEntity permission : team.getTeamPermissions()) {
                    ao.delete(permission);
                }
            }

            for (final TeamLinkEntity link : team.getLinks()) {
                ao.delete(link);
            }

            ao.delete(team);
            teamCache.remove(id);
            userTeamCache.removeAll();
            // The whole lead cache is cleared instead of just the removed team's lead entry.
            teamLeadCache.removeAll();
        }
    }

    @Override
    public Set<TeamRoleModel> getTeamRoles() {
        // A sorted set, so roles come back in the natural order of TeamRoleModel and two roles
        // that compare equal keep only one copy.
        final Set<TeamRoleModel> allTeamRoles = Sets.newTreeSet();
        ao.stream(TeamRoleEntity.class, selectAllRoleFields(), entity -> allTeamRoles.add(new TeamRoleModelImpl(entity)));

        return allTeamRoles;
    }

    @Nullable
    private TeamRoleEntity getTeamRoleEntity(final int roleId) {
        return ao.get(TeamRoleEntity.class, roleId);
    }

    /**
     * Fetches model, or null if role entity doesn't exist.
     */
    @Override
    public TeamRoleModel getTeamRole(final int roleId) {
        final TeamRoleEntity roleEntity = getTeamRoleEntity(roleId);
        return roleEntity == null ? null : new TeamRoleModelImpl(roleEntity);
    }

    @Override
    public TeamRoleModel getTeamRole(final String name) {
        // A null or blank name returns null without querying; with several roles of the same name
        // the first streamed one is returned.
        if (StringUtils.isNotBlank(name)) {
            final List<TeamRoleModel> teamRoleModels = Lists.newArrayList();
            final Query query = selectAllRoleFields().where(TeamRoleEntity.RoleColumns.NAME + EQUALS, name);
            ao.stream(TeamRoleEntity.class, query, roleEntity -> teamRoleModels.add(new TeamRoleModelImpl(roleEntity)));

            if (!teamRoleModels.isEmpty()) {
                return teamRoleModels.iterator().next();
            }
        }
        return null;
    }

    @Override
    public Set<TeamModel> getAllTeamsForSearch(final Map<String, Collection<String>> memberMap, final String[] teamLeads,
                                               final Collection<Integer> programIds, final String search) {

        Set<TeamModel> unfilteredTeams = Sets.newHashSet();

        // Because && binds tighter than ||, this is true when memberMap is null whatever teamLeads
        // is, or when memberMap is empty and teamLeads is null; in that case every team is the
        // starting set.
        boolean noUserOrLeadSelected = memberMap == null || memberMap.isEmpty() && teamLeads == null;
        if (noUserOrLeadSelected) {
            Set<TeamModel> allTeams = Sets.newHashSet();
            ao.stream(TeamEntity.class, selectAllTeamFields(), teamEntity -> allTeams.add(TeamProgramModelBuilder.toTeam(teamEntity, userRepository)));

            unfilteredTeams = allTeams;
        } else if (teamLeads != null) {
            unfilteredTeams = getTeamsForTeamLeads(teamLeads);
        }

        // A null or empty program collection means no program filtering.
        if ((programIds != null) && !programIds.isEmpty()) {
            filterTeamsByProgram(programIds, unfilteredTeams);
        }

        if ((memberMap != null) && !memberMap.isEmpty()) {
            filterTeamsByMembers(memberMap, teamLeads, unfilteredTeams);
        }

        // A linked set keeps the order in which teams are added, which is the iteration order of
        // the hash set before it.
        final Set<TeamModel> filteredTeams = Sets.newLinkedHashSet();
        // A blank search keeps every team instead of matching each against an empty string.
        if (StringUtils.isNotBlank(search)) {
            for (final TeamModel teamModel : unfilteredTeams) {
                if (containsSearch(teamModel, search)) {
                    filteredTeams.add(teamModel);
                }
            }
        } else {
            filteredTeams.addAll(unfilteredTeams);
        }
        return filteredTeams;
    }

    /**
     * Each lead is read through the lead cache, and the set removes teams found under more than
     * one lead.
     */
    private Set<TeamModel> getTeamsForTeamLeads(final String[] teamLeads) {
        final Set<TeamModel> teamsForLead = Sets.newHashSet();
        for (final String lead : teamLeads) {
            teamsForLead.addAll(getTeamsWhereUserIsLead(lead));
        }
        return teamsForLead;
    }

    /**
     * Queries the teams of the given programs and keeps in the input set only teams that also
     * appear there; the input set is changed in place.
     */
    private void filterTeamsByProgram(final Collection<Integer> programIds, final Set<TeamModel> unfilteredTeams) {
        final Set<TeamModel> teamsForProgram = Sets.newHashSet();

        final QueryBuilder programQuery = new QueryBuilder();
        // The ids are copied into a list before being handed to the IN clause.
        programQuery.add(new QueryBuilder.InClause(TeamEntity.TeamColumns.PROGRAM_ID.name(), Lists.newArrayList(programIds)));
        ao.stream(TeamEntity.class, programQuery.buildTeamQuery(), teamEntity -> teamsForProgram.add(TeamProgramModelBuilder.toTeam(teamEntity, userRepository)));
        unfilteredTeams.retainAll(teamsForProgram);
    }

    /**
     * Collects the teams of every user in the map, using each entry's value as that user's groups,
     * then intersects or merges them into the input set in place.
     */
    private void filterTeamsByMembers(final Map<String, Collection<String>> memberMap, final String[] teamLeads,
                                      final Set<TeamModel> unfilteredTeams) {
        final Set<TeamModel> memberTeams = Sets.newHashSet();

        for (final Map.Entry<String, Collection<String>> entry : memberMap.entrySet()) {
            // Goes through the user-team cache, so the result counts memberships active today,
            // whether direct or through one of the listed groups.
            final Set<TeamModel> teamForUser = Sets.newHashSet(getUserTeams(entry.getKey(), entry.getValue()));
            // Add only if unexisting
            memberTeams.addAll(teamForUser);
        }

        // With leads given the result is only teams that are both led by a listed lead and have a
        // listed member; without leads the member teams are added to the set.
        if (teamLeads != null) {
            unfilteredTeams.retainAll(memberTeams);
        } else {
            unfilteredTeams.addAll(memberTeams);
        }
    }


    /**
     * True when any one of the three text fields matches; a missing field never matches on its
     * own.
     */
    private boolean containsSearch(final TeamModel teamModel, final String search) {
        return attributeContainsSearch(teamModel.getName(), search)
                || attributeContainsSearch(teamModel.getSummary(), search)
                || attributeContainsSearch(teamModel.getMission(), search);
    }

    /**
     * Case-insensitive substring test; for example a search of "Ops" matches the name "devops
     * team" because both sides are lowercased first, while a null or blank attribute is false.
     */
    private boolean attributeContainsSearch(final String attributeValue, final String search) {
        return StringUtils.isNotBlank(attributeValue)
                && attributeValue.toLowerCase().contains(search.toLowerCase());
    }

    @Override
    public List<TeamMemberModel> getActiveTeamMembers(final int teamId, final LocalDate date) {
        // A single team id is wrapped in a set and passed to the set-based overload with no type
        // filter; get() unwraps the list of members.
        return getActiveTeamMembers(Sets.newHashSet(teamId), null, date).get();
    }

    @Override
    public List<TeamMemberModel> getActiveTeamMembers(final int teamId, final TeamMember.Type type, final LocalDate localDate) {
        return getActiveTeamMembers(Sets.newHashSet(teamId), type, localDate).get();
    }

    @Override
    public TeamsMembers getActiveTeamMembers(final Set<Integer> teamIds, final TeamMember.Type type, final LocalDate localDate) {
        final TeamsMembers memberModels = new TeamsMembers();
        if (CollectionUtils.isNotEmpty(teamIds)) {
            // A date narrows the range to that one day; no date leaves both ends open, so the
            // query adds no date clause.
            final LocalDateRange dateRange = localDate != null
                    ? LocalDateRange.oneDay(localDate)
                    : LocalDateRange.unbounded();
            // The member table is joined to its memberships so the date clauses, which name
            // membership columns, can be applied to member rows.
            final Query query = getMemberQueryBuilder(dateRange, type, null, teamIds).buildMemberQuery()
                    .alias(TeamMemberEntity.class, MEMBER)
                    .alias(TeamMembershipEntity.class, MEMBERSHIP)
                    .join(TeamMembershipEntity.class,
                            MEMBER + "." + TeamMemberEntity.MemberColumns.ID + " = " +
                                    MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.TEAM_MEMBER_ID);
            ao.stream(TeamMemberEntity.class, query, teamMemberEntity -> memberModels.add(new TeamMemberModel(teamMemberEntity)));
        }
        return memberModels;
    }

    @Override
    public List<TeamMemberModel> getFutureTeamMembers(final int teamId, LocalDate localDate) {
        // A null date is logged and yields an empty list instead of a query.
        if (localDate == null) {
            log.warn("Invalid: Date is null");
            return Lists.newArrayList();
        }
        // Members already active on the date are read first so they can be left out of the future
        // list.
        final Collection<TeamMemberModel> activeMembers = getActiveTeamMembers(teamId, localDate);

        final Set<TeamMemberModel> memberModels = Sets.newHashSet();

        final QueryBuilder builder = new QueryBuilder();
        builder.add(new QueryBuilder.Clause(MEMBER + "." + TeamMemberEntity.MemberColumns.TEAM_ID, "=", teamId));
        builder.add(new QueryBuilder.Clause(MEMBER + "." + TeamMemberEntity.MemberColumns.MEMBER_TYPE, "=", TeamMember.Type.USER));
        // Only user members whose membership starts strictly after the date are found; a
        // membership starting on the date itself counts as active, not future.
        builder.add(new QueryBuilder.Clause(MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.FROM_DATE, ">", localDate.toDate()));
        final Query query = builder.buildMemberQuery().alias(TeamMemberEntity.class, MEMBER)
                .alias(TeamMembershipEntity.class, MEMBERSHIP)
                .join(TeamMembershipEntity.class,
                        MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.TEAM_MEMBER_ID + " = " + MEMBER + "." + TeamMemberEntity.MemberColumns.ID);

        ao.stream(TeamMemberEntity.class, query, teamMemberEntity -> addToFutureMemberModels(teamMemberEntity, activeMembers,
                memberModels));

        // The set drops members that appear once per matching membership, and the list is built
        // from it in the set's iteration order.
        return Lists.newArrayList(memberModels);
    }

    private void addToFutureMemberModels(final TeamMemberEntity teamMemberEntity,
                                         final Collection<TeamMemberModel> activeMembers,
                                         final Set<TeamMemberModel> memberModels) {
        final TeamMemberModel memberModel = new TeamMemberModel(teamMemberEntity);
        // Uses TeamMemberModel equality to recognise a member that is already active.
        if (!activeMembers.contains(memberModel)) {
            memberModels.add(memberModel);
        }
    }

    @Override
    public Collection<TeamMemberModel> getAllTeamMembers(final int teamId, final TeamMember.Type type) {
        // All members of one team with any membership at all, since the range is unbounded; a null
        // type means every member type.
        return getAllTeamMembers(Sets.newHashSet(teamId), type).get();
    }

    @Override
    public TeamsMembers getAllTeamMembers(final Set<Integer> teamIds, final TeamMember.Type type) {
        final TeamsMembers memberModels = new TeamsMembers();
        if (CollectionUtils.isNotEmpty(teamIds)) {
            // Ids are split into chunks of at most 999, so each IN clause stays at that size; for
            // example 2500 ids run as three queries of 999, 999 and 502 ids, and all results go
            // into one TeamsMembers.
            for (List<Integer> teamIdsChunk : Iterables.partition(Lists.newArrayList(teamIds), 999)) {
                final Query query = getMemberQueryBuilder(LocalDateRange.unbounded(), type, null, teamIdsChunk).buildMemberQuery()
                        .alias(TeamMemberEntity.class, MEMBER)
                        .alias(TeamMembershipEntity.class, MEMBERSHIP)
                        .join(TeamMembershipEntity.class,
                                MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.TEAM_MEMBER_ID + " = " +
                                        MEMBER + "." + TeamMemberEntity.MemberColumns.ID);
                ao.stream(TeamMemberEntity.class, query, teamMemberEntity -> memberModels.add(new TeamMemberModel(teamMemberEntity)));
            }
        }
        return memberModels;
    }

    @Override
    public TeamMemberModel getTeamMember(final int memberId) {
        final TeamMemberEntity member = ao.get(TeamMemberEntity.class, memberId);
        if (member == null) {
            return null;
        }
        return new TeamMemberModel(member);
    }

    @Override
    public TeamMemberModel getTeamMemberByKey(final String memberKey, final TeamMember.Type type, final int teamId) {
        // The member must have a membership active today to be found; a member whose memberships
        // all ended earlier returns null.
        final LocalDate today = today();
        final Query query = getMemberQueryBuilder(LocalDateRange.oneDay(today), type, memberKey, teamId).buildMemberQuery()
                .alias(TeamMemberEntity.class, MEMBER)
                .alias(TeamMembershipEntity.class, MEMBERSHIP)
                .join(TeamMembershipEntity.class,
                        MEMBER + "." + TeamMemberEntity.MemberColumns.ID + " = " +
                                MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.TEAM_MEMBER_ID);

        final List<TeamMemberModel> members = Lists.newArrayList();
        ao.stream(TeamMemberEntity.class, query, memberEntity -> members.add(new TeamMemberModel(memberEntity)));

        if (members.isEmpty()) {
            return null;
        }
        // Several matches are only logged, and the first one streamed is returned.
        if (members.size() > 1) {
            log.warn("More than one members with key: " + memberKey + " in team with id: " + teamId);
        }
        return members.iterator().next();
    }

    @Override
    public TeamMemberModel addTeamMember(final TeamMemberModel model) {
        final QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.add(
                new QueryBuilder.Clause(TeamMemberEntity.MemberColumns.MEMBER_KEY.name(), "=", model.getMemberKey()));
        queryBuilder.add(
                new QueryBuilder.Clause(TeamMemberEntity.MemberColumns.MEMBER_TYPE.name(), "=", model.getType()));
        queryBuilder.add(
                new QueryBuilder.Clause(TeamMemberEntity.MemberColumns.TEAM_ID.name(), "=", model.getTeamId()));
        final TeamMemberEntity[] members =
                ao.find(TeamMemberEntity.class, queryBuilder.buildMemberQuery());

        if (members.length == 1) {
            model.setId(members[0].getID());
            return updateTeamMember(model);
        }
        if (members.length > 1) {
            log.warn("More than one members with key: " + model.getMemberKey() + " in team with id: " + model.getTeamId());
            // The model's id is overwritten with the existing row's id, so the caller's model now
            // points at that row.
            model.setId(members[0].getID());
            return updateTeamMember(model);
        }

        // Team, type and key are given when the row is created, and saveMember writes them again,
        // links the team entity, dispatches the index event and clears user-team entries.
        final TeamMemberEntity member = ao.create(TeamMemberEntity.class,
                new DBParam(TeamMemberEntity.MemberColumns.TEAM_ID.name(), model.getTeamId()),
                new DBParam(TeamMemberEntity.MemberColumns.MEMBER_TYPE.name(), model.getType()),
                new DBParam(TeamMemberEntity.MemberColumns.MEMBER_KEY.name(), model.getMemberKey()));
        saveMember(model, member);

        return new TeamMemberModel(member);
    }

    @Override
    public TeamMemberModel updateTeamMember(final TeamMemberModel model) {
        final TeamMemberEntity member = ao.get(TeamMemberEntity.class, model.getId());
        saveMember(model, member);
        return new TeamMemberModel(member);
    }

    @Override
    public TeamMembershipModel deactivateMember(final int memberId) {
        final TeamMemberEntity member = ao.get(TeamMemberEntity.class, memberId);
        TeamMembershipEntity deactivatedMembership = null;
        if (member != null) {
            final LocalDate today = today();
            final TeamMembershipModel activeMembership = getActiveMembership(member.getID(), today);
            if (activeMembership != null) {
                deactivatedMembership = ao.get(TeamMembershipEntity.class, activeMembership.getId());
                if (deactivatedMembership != null) {
                    // The to date is exclusive, so a membership that ends today no longer passes
                    // the "TO_DATE > today" test and the member stops being active today.
                    deactivatedMembership.setToDate(today.toDate());
                    deactivatedMembership.save();
                    indexingHelper.dispatchEventForUpdatedMembership(deactivatedMembership, member);
                    clearUserTeamCache(member.getMemberType(), member.getMemberKey());
                }
            }
        }

        return createMembershipModel(deactivatedMembership);
    }

    @Override
    public List<TeamMembershipModel> getTeamMembershipsForMember(final int memberId) {
        final List<TeamMembershipModel> membershipModels = Lists.newArrayList();
        // Every membership of the member, past, current and future, in the order streamed.
        final Query query = selectAllMembershipFields().where(TeamMembershipEntity.MembershipColumns.TEAM_MEMBER_ID + EQUALS, memberId);
        ao.stream(TeamMembershipEntity.class, query, membershipEntity -> membershipModels.add(createMembershipModel(membershipEntity)));

        return membershipModels;
    }

    @Override
    public TeamMembershipModel getTeamMembership(final int id) {
        // createMembershipModel turns a missing row into null.
        return createMembershipModel(ao.get(TeamMembershipEntity.class, id));
    }

    @Override
    public Collection<TeamMembershipModel> getMembershipsForMemberInPeriod(final int teamMemberId, final LocalDateRange dateRange) {
        final List<TeamMembershipModel> membershipModels = Lists.newArrayList();
        final QueryBuilder builder = new QueryBuilder();
        builder.add(new QueryBuilder.Clause(TeamMembershipEntity.MembershipColumns.TEAM_MEMBER_ID.name(), "=", teamMemberId));

        // Each side of the range adds its clause only when that side is set, so an unbounded range
        // returns all memberships of the member.
        if (dateRange.getEndExclusive() != null) {
            builder.add(new QueryBuilder.Clause(TeamMembershipEntity.MembershipColumns.FROM_DATE +
                    IS_NULL_OR + TeamMembershipEntity.MembershipColumns.FROM_DATE, "<", dateRange.getEndExclusive().toDate()));
        }
        if (dateRange.getStartInclusive() != null) {
            builder.add(new QueryBuilder.Clause(TeamMembershipEntity.MembershipColumns.TO_DATE +
                    IS_NULL_OR + TeamMembershipEntity.MembershipColumns.TO_DATE, ">", dateRange.getStartInclusive().toDate()));
        }
        ao.stream(TeamMembershipEntity.class, builder.buildTeamMembershipQuery(), membershipEntity -> membershipModels.add(createMembershipModel(membershipEntity)));

        return membershipModels;
    }

    @Override
    public TeamMembershipModel getActiveMembership(final int teamMemberId, final LocalDate date) {
        final List<TeamMembershipModel> membershipModels = Lists.newArrayList();
        // With a null date no query runs, the list stays empty and null is returned.
        if (date != null) {
            final Query query = selectAllMembershipFields()
                    .where(TeamMembershipEntity.MembershipColumns.TEAM_MEMBER_ID + EQUALS_AND +
                            "(" + TeamMembershipEntity.MembershipColumns.FROM_DATE +
                            IS_NULL_OR + TeamMembershipEntity.MembershipColumns.FROM_DATE + " <= ?) AND (" +
                            TeamMembershipEntity.MembershipColumns.TO_DATE +
                            IS_NULL_OR + TeamMembershipEntity.MembershipColumns.TO_DATE + " > ?)",
                            teamMemberId, date.toDate(), date.toDate());
            ao.stream(TeamMembershipEntity.class, query, membershipEntity -> membershipModels.add(createMembershipModel(membershipEntity)));
        }

        if (membershipModels.isEmpty()) {
            return null;
        }

        // When several memberships match, one with a from date is preferred over the member's
        // open-start membership.
        final TeamMembershipModel endlessMembershipForMember = getOpenStartDateMembership(teamMemberId);

        for (final TeamMembershipModel model : membershipModels) {
            if (endlessMembershipForMember == null || (model.getId() != endlessMembershipForMember.getId())) {
                return model;
            }
        }

        // Reached only when every match is the open-start membership, so that membership is
        // returned.
        if (!membershipModels.isEmpty()) {
            return membershipModels.iterator().next();
        }

        return null;
    }

    @Override
    public TeamMembershipModel getOpenStartDateMembership(final int teamMemberId) {
        // At most one membership with no from date is read; if the member has more than one, which
        // one is returned depends on the database.
        final Query query = selectAllMembershipFields()
                .where(TeamMembershipEntity.MembershipColumns.TEAM_MEMBER_ID + EQUALS_AND +
                                TeamMembershipEntity.MembershipColumns.FROM_DATE + " IS NULL",
                        teamMemberId)
                .limit(1);
        final List<TeamMembershipModel> membershipModels = new ArrayList<>(1);
        ao.stream(TeamMembershipEntity.class, query,
                teamMembershipEntity -> membershipModels.add(createMembershipModel(teamMembershipEntity)));
        return membershipModels.isEmpty() ? null : membershipModels.get(0);
    }

    @Override
    public TeamMembershipModel addTeamMembership(final TeamMembershipModel model) {
        if (!isAddOrUpdateValid(model)) {
            return null;
        }
        checkIfTeamRoleIsSet(model);
        // Availability, role id and member id are given at creation, and saveMembership then
        // writes the dates and links the member and role entities.
        final TeamMembershipEntity teamMembershipEntity = ao.create(TeamMembershipEntity.class,
                new DBParam(TeamMembershipEntity.MembershipColumns.AVAILABILITY.name(), model.getAvailability()),
                new DBParam(TeamMembershipEntity.MembershipColumns.TEAM_ROLE_ID.name(), model.getTeamRoleModel().getId()),
                new DBParam(TeamMembershipEntity.MembershipColumns.TEAM_MEMBER_ID.name(), model.getTeamMemberId()));

        saveMembership(model, teamMembershipEntity);
        return createMembershipModel(teamMembershipEntity);
    }

    @Override
    public TeamMembershipModel updateTeamMembership(final TeamMembershipModel model) {
        if (!isAddOrUpdateValid(model)) {
            return null;
        }
        checkIfTeamRoleIsSet(model);
        final TeamMembershipEntity teamMembershipEntity = ao.get(TeamMembershipEntity.class, model.getId());
        saveMembership(model, teamMembershipEntity);
        return createMembershipModel(teamMembershipEntity);
    }

    /**
     * Decides whether the model may be stored, and as a side effect ends the member's open-start
     * membership where the new one begins.
     */
    private boolean isAddOrUpdateValid(final TeamMembershipModel model) {

        final TeamMembershipModel endlessMembership = getOpenStartDateMembership(model.getTeamMemberId());

        // A member may have only one membership with no from date, so another open-start
        // membership is refused unless it is this model's own row.
        if (endlessMembership != null && (model.getId() != endlessMembership.getId())) {
            if (model.getFromDate() == null) {
                return false;
            }

        }
        // Overlap with the open-start membership is allowed, because that membership is cut off at
        // the model's from date below. The model is matched to itself by id, so an update does not
        // clash with its own stored row. With no open-start membership, overlaps are left to the
        // service, which refuses them before the store where a user adds or changes a membership.
        for (final TeamMembershipModel overlappingModel : getMembershipsForMemberInPeriod(model.getTeamMemberId(), model.getDateRange())) {
            if (overlappingModel.getId() != model.getId()) {
                if (endlessMembership != null && (overlappingModel.getId() != endlessMembership.getId())) {
                    return false;
                }
            }
        }

        // Memberships that start before the model's from date; with a null from date the range is
        // fully open and every membership of the member qualifies.
        final Collection<TeamMembershipModel> olderMemberships = getMembershipsForMemberInPeriod(model.getTeamMemberId(), LocalDateRange.withEndExclusive(null, model.getFromDate()));
        if (endlessMembership != null) {
            // Only when the first of these is the open-start membership is its to date set to the
            // model's from date, so it ends the day the new membership starts; for example an
            // open-start membership with no end and a new one from D becomes one ending at D
            // (exclusive).
            if (olderMemberships.iterator().hasNext() &&
                    olderMemberships.iterator().next().getId() == endlessMembership.getId()) {
                final TeamMembershipEntity endlessEntity = ao.get(TeamMembershipEntity.class, endlessMembership.getId());
                endlessEntity.setToDate(model.getFromDate() == null ? null : model.getFromDate().toDate());
                endlessEntity.save();
            }
        }
        return true;
    }

    private void checkIfTeamRoleIsSet(TeamMembershipModel model) {
        // A role id of 0 is treated as no role; getDefaultTeamRole may create and store a role to
        // fill it.
        if (model.getTeamRoleModel() == null || model.getTeamRoleModel().getId() == 0) {
            model.setTeamRoleModel(getDefaultTeamRole());
        }
    }

    @Override
    public void deleteTeamMembership(final int membershipId) {
        final TeamMembershipEntity teamMembershipEntity = ao.get(TeamMembershipEntity.class, membershipId);
        if (teamMembershipEntity != null) {
            // The member and team id are read before the row is deleted, because the index event
            // and the cache eviction still need them afterwards.
            final TeamMemberEntity member = teamMembershipEntity.getTeamMember();
            final int teamId = member.getTeam().getID();
            ao.delete(teamMembershipEntity);
            indexingHelper.dispatchEventForDeletedMembership(membershipId, member, teamId);
            clearUserTeamCache(member.getMemberType(), member.getMemberKey());
        }
    }

    @Override
    public Collection<TeamModel> getUserTeams(final String userKey, Collection<String> userGroups) {

        // The pair of user key and groups is the cache key, so the same user with a different
        // group collection gets its own entry.
        return userTeamCache.get(Pair.of(userKey, userGroups)).getValue();
    }

    @Override
    public Collection<TeamModel> getTeamsWhereMemberThroughGroup(final Collection<String> userGroups) {

        // Uncached, and counts only group memberships active today; the models are built with the
        // TeamModel constructor, not TeamProgramModelBuilder as elsewhere.
        final Set<TeamEntity> teamEntities = getTeamEntitiesForMember(userGroups, TeamMember.Type.GROUP);

        return teamEntities.stream().map(TeamModel::new).collect(Collectors.toList());
    }

    /**
     * Teams where any of the keys is a member of the given type with a membership active today; an
     * empty or null key collection returns an empty set without a query.
     */
    private Set<TeamEntity> getTeamEntitiesForMember(Collection<String> memberKeys, TeamMember.Type type) {
        final Set<TeamEntity> teamEntities = Sets.newHashSet();
        // An empty team id set means no team filter, and all team columns are selected so full
        // team entities can be built.
        final Query query = createMemberQuery(memberKeys, type,
                Sets.newHashSet(), StringUtils.join(TeamEntity.TeamColumns.values(), ","), true);
        if (query != null) {
            ao.stream(TeamEntity.class, query, teamEntities::add);
        }

        return teamEntities;
    }

    @Override
    public Collection<TeamModel> getTeamsWhereUserIsLead(final String userKey) {
        // Served from the lead cache; a miss runs LeadTeamsLoader for this key.
        return teamLeadCache.get(userKey).getValue();
    }

    @Override
    public boolean isUserInTeams(final String userKey, final Collection<String> userGroups, final Set<Integer> teamIds) {
        // Checks membership active today in any of the given teams; an empty id set means any team
        // at all.
        return isUserInTeams(userKey, userGroups, teamIds, true);
    }

    @Override
    public boolean isUserInTeam(final String userKey, final Collection<String> userGroups, final int teamId) {
        // Only today's memberships count, while isUserInTeamAtSomePoint below ignores dates
        // altogether.
        return isUserInTeams(userKey, userGroups, toTeamIds(teamId), true);
    }

    @Override
    public boolean isUserInTeamAtSomePoint(String userKey, Collection<String> userGroups, int teamId) {
        return isUserInTeams(userKey, userGroups, toTeamIds(teamId), false);
    }

    private static Set<Integer> toTeamIds(int teamId) {
        // A team id of 0 or less gives an empty set, which createMemberQuery reads as no team
        // filter, so isUserInTeam with id 0 asks whether the user belongs to any team.
        return teamId > 0 ? Sets.newHashSet(teamId) : Sets.newHashSet();
    }

    private boolean isUserInTeams(final String userKey, final Collection<String> userGroups,
                                  final Set<Integer> teamIds, boolean forToday) {
        // Both queries select only the team id column, since they are only counted.
        final Query userQuery = createMemberQuery(Lists.newArrayList(userKey), TeamMember.Type.USER, teamIds,
                TeamEntity.TeamColumns.ID.name(), forToday);
        final Query groupQuery = createMemberQuery(userGroups, TeamMember.Type.GROUP,
                teamIds, TeamEntity.TeamColumns.ID.name(), forToday);

        // The direct user membership is counted first and the group query runs only if that count
        // is zero; a missing group query counts as false.
        return userQuery != null && (
                isUserInTeamForQuery(userQuery) ||
                        isUserInTeamForQuery(groupQuery));
    }

    private boolean isUserInTeamForQuery(Query query) {
        // A null query means no keys were given, which is treated as not being a member.
        return query != null && (ao.count(TeamEntity.class, query) > 0);
    }

    /**
     * Builds a query over teams joined to members and memberships, filtered by member keys, member
     * type, optionally today's active date range and optionally team ids; returns null when no
     * keys are given so callers can skip the query.
     */
    private Query createMemberQuery(Collection<String> memberKeys, TeamMember.Type type, Set<Integer> teamIds, String fields, boolean forToday) {
        if (memberKeys != null && !memberKeys.isEmpty()) {
            final QueryBuilder queryBuilder = new QueryBuilder();
            queryBuilder.add(new QueryBuilder.InClause(MEMBER + "." + TeamMemberEntity.MemberColumns.MEMBER_KEY, memberKeys));
            queryBuilder.add(new QueryBuilder.Clause(MEMBER + "." + TeamMemberEntity.MemberColumns.MEMBER_TYPE, "=", type));
            // Uses the same inclusive-from and exclusive-to test as getActiveMembership, with
            // today as the date.
            if (forToday) {
                LocalDate today = today();
                queryBuilder.add(new QueryBuilder.Clause(MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.FROM_DATE +
                        IS_NULL_OR + MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.FROM_DATE, "<=", today.toDate()));
                queryBuilder.add(new QueryBuilder.Clause(MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.TO_DATE +
                        IS_NULL_OR + MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.TO_DATE, ">", today.toDate()));
            }
            if (!teamIds.isEmpty()) {
                queryBuilder.add(new QueryBuilder.InClause(MEMBER + "." + TeamMemberEntity.MemberColumns.TEAM_ID, teamIds));
            }
            // The fields string is chosen by the caller: all team columns when entities are
            // needed, only the id when rows are only counted.
            return queryBuilder.build(fields)
                    .alias(TeamEntity.class, TEAM)
                    .alias(TeamMemberEntity.class, MEMBER)
                    .alias(TeamMembershipEntity.class, MEMBERSHIP)
                    .join(TeamMemberEntity.class, TEAM + "." + TeamEntity.TeamColumns.ID + " = " + MEMBER + "." + TeamMemberEntity.MemberColumns.TEAM_ID)
                    .join(TeamMembershipEntity.class, MEMBER + "." + TeamMemberEntity.MemberColumns.ID + " = "
                            + MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.TEAM_MEMBER_ID);
        }
        return null;
    }

    @Override
    public Collection<TeamMemberModel> getAllTeamMembersForPeriod(int teamId, LocalDateRange dateRange) {
        return getAllTeamMembersForPeriod(teamId, dateRange, null);
    }

    @Override
    public Collection<TeamMemberModel> getAllTeamMembersForPeriod(int teamId, LocalDateRange dateRange, TeamMember.Type type) {
        final Set<TeamMemberModel> teamMembers = Sets.newHashSet();
        if (dateRange.getStartInclusive() != null && dateRange.getEndExclusive() != null) {
            final Query query = getMemberQueryBuilder(dateRange, type, null, teamId).buildMemberQuery()
                    .alias(TeamMemberEntity.class, MEMBER)
                    .alias(TeamMembershipEntity.class, MEMBERSHIP)
                    .join(TeamMembershipEntity.class,
                            MEMBER + "." + TeamMemberEntity.MemberColumns.ID + " = " +
                                    MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.TEAM_MEMBER_ID);
            ao.stream(TeamMemberEntity.class, query, memberEntity -> teamMembers.add(new TeamMemberModel(memberEntity)));
        }
        return teamMembers;
    }

    /**
     * A team id of 0 or less adds no team clause; callers pass -1 to search across all teams.
     */
    private QueryBuilder getMemberQueryBuilder(LocalDateRange dateRange,
                                               TeamMember.Type type, String memberKey, int teamId) {
        Set<Integer> ids = Sets.newHashSet();
        if (teamId > 0) {
            ids.add(teamId);
        }
        return getMemberQueryBuilder(dateRange, type, memberKey, ids);

    }

    /**
     * Adds only the conditions that are given: team ids, range ends, member type and member key;
     * with none of them the builder has no conditions at all.
     */
    private QueryBuilder getMemberQueryBuilder(LocalDateRange dateRange,
                                               TeamMember.Type type, String memberKey, Collection<Integer> teamIds) {
        final QueryBuilder queryBuilder = new QueryBuilder();
        if (!teamIds.isEmpty()) {
            queryBuilder.add(new QueryBuilder.InClause(MEMBER + "." + TeamMemberEntity.MemberColumns.TEAM_ID, teamIds));
        }
        // The range's end is compared with the from date and its start with the to date, so only
        // memberships overlapping the range are matched.
        if (dateRange.getEndExclusive() != null) {
            queryBuilder.add(new QueryBuilder.Clause(MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.FROM_DATE +
                    IS_NULL_OR + MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.FROM_DATE,
                    "<", dateRange.getEndExclusive().toDate()));
        }
        if (dateRange.getStartInclusive() != null) {
            queryBuilder.add(new QueryBuilder.Clause(MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.TO_DATE +
                    IS_NULL_OR + MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.TO_DATE,
                    ">", dateRange.getStartInclusive().toDate()));
        }
        if (type != null) {
            queryBuilder.add(new QueryBuilder.Clause(MEMBER + "." + TeamMemberEntity.MemberColumns.MEMBER_TYPE,
                    "=", type));

        }
        if (memberKey != null) {
            queryBuilder.add(new QueryBuilder.Clause(MEMBER + "." + TeamMemberEntity.MemberColumns.MEMBER_KEY,
                    "=", memberKey));
        }
        return queryBuilder;
    }

    @Override
    public Map<Integer, Set<TeamMembershipModel>> getUserMembershipsForUserInPeriod(final String userKey,
                                                                                    final LocalDateRange dateRange) {
        final QueryBuilder queryBuilder = getMemberQueryBuilder(dateRange, TeamMember.Type.USER, userKey, -1);
        final Query query = queryBuilder
                .buildTeamMembershipQuery().alias(TeamMembershipEntity.class, MEMBERSHIP)
                .alias(TeamMemberEntity.class, MEMBER)
                .join(TeamMemberEntity.class,
                        MEMBER + "." + TeamMemberEntity.MemberColumns.ID + "= " + MEMBERSHIP + "." +
                                TeamMembershipEntity.MembershipColumns.TEAM_MEMBER_ID);

        final Map<Integer, Set<TeamMembershipModel>> membershipModelsMap = Maps.newHashMap();
        ao.stream(TeamMembershipEntity.class, query, membershipEntity -> addToMembershipMap(membershipEntity, membershipModelsMap));
        return membershipModelsMap;
    }

    /**
     * Adds the membership to its team's set, creating a sorted set the first time a team id is
     * met, so each team's memberships follow the natural order of TeamMembershipModel.
     */
    private void addToMembershipMap(final TeamMembershipEntity entity,
                                    final Map<Integer, Set<TeamMembershipModel>> membershipMap) {
        // The team id is read through the membership's member.
        final int teamId = entity.getTeamMember().getTeam().getID();
        final TeamMembershipModel membershipModel = createMembershipModel(entity);
        if (membershipMap.containsKey(teamId)) {
            membershipMap.get(teamId).add(membershipModel);
        } else {
            final Set<TeamMembershipModel> membershipSet = Sets.newTreeSet();
            membershipSet.add(membershipModel);
            membershipMap.put(teamId, membershipSet);
        }
    }

    @Override
    public Collection<TeamMembership> getUserMembershipsForUser(final String key,
                                                                final LocalDateRange dateRange) {
        return getMembershipsFor(key, dateRange, TeamMember.Type.USER);
    }

    @Override
    public Collection<TeamMembership> getAllMembershipsForGroup(String groupName) {
        // Every membership of the group in any team, whatever its dates.
        return getMembershipsFor(groupName, LocalDateRange.unbounded(), TeamMember.Type.GROUP);
    }

    @Override
    public Collection<TeamMembership> getAllMembershipsForTeam(int teamId) {
        Collection<TeamMembership> memberships = Lists.newArrayList();
        // Only a team clause is added, so memberships of all dates and member types are returned.
        QueryBuilder queryBuilder = new QueryBuilder()
                .add(new QueryBuilder.Clause(MEMBER + "." + TeamMemberEntity.MemberColumns.TEAM_ID, "=", teamId));
        Query query = buildTeamMembershipQuery(queryBuilder);
        ao.stream(TeamMembershipEntity.class, query, entity -> memberships.add(createMembershipFromEntity(entity)));
        return memberships;
    }

    /**
     * Member type and key are fixed, and -1 removes the team filter, so memberships from every
     * team are returned.
     */
    private Collection<TeamMembership> getMembershipsFor(String key, LocalDateRange dateRange, TeamMember.Type type) {
        Collection<TeamMembership> memberships = Lists.newArrayList();
        QueryBuilder queryBuilder = getMemberQueryBuilder(dateRange, type, key, -1);
        Query query = buildTeamMembershipQuery(queryBuilder);
        ao.stream(TeamMembershipEntity.class, query, entity -> memberships.add(createMembershipFromEntity(entity)));
        return memberships;
    }

    /**
     * Joins memberships to members and members to teams, so conditions may refer to columns of any
     * of the three aliases.
     */
    private Query buildTeamMembershipQuery(QueryBuilder queryBuilder) {
        return queryBuilder
                .buildTeamMembershipQuery().alias(TeamMembershipEntity.class, MEMBERSHIP)
                .alias(TeamMemberEntity.class, MEMBER)
                .alias(TeamEntity.class, TEAM)
                .join(TeamMemberEntity.class,
                        MEMBER + "." + TeamMemberEntity.MemberColumns.ID + "= " + MEMBERSHIP + "." +
                                TeamMembershipEntity.MembershipColumns.TEAM_MEMBER_ID)
                .join(TeamEntity.class,
                        TEAM + "." + TeamEntity.TeamColumns.ID + " = " + MEMBER + "." +
                                TeamMemberEntity.MemberColumns.TEAM_ID);
    }

    /**
     * Copies the team's id, name, mission and summary into a new team object, turns the dates into
     * a range with an exclusive end, and writes availability as a string.
     */
    private TeamMembership createMembershipFromEntity(TeamMembershipEntity tme) {
        TeamEntity te = tme.getTeamMember().getTeam();
        TeamImpl team = new TeamImpl.Builder().id(te.getID()).name(te.getName()).mission(te.getMissionV2()).summary(te.getSummary()).build();

        return new TeamMembership(tme.getID(), LocalDateRange.withEndExclusive(tme.getFromDate(), tme.getToDate()),
                String.valueOf(tme.getAvailability()), tme.getTeamMember().getID(), team,
                new TeamRole(tme.getTeamRole().getID(), tme.getTeamRole().getName(), tme.getTeamRole().isDefault()));
    }

    @Override
    public void doWithAllTeamMemberships(UsersMembershipDocs membershipDocs,
                                         TeamMembershipOperation teamMembershipOperation) {
        // Selects every membership with no condition and passes each streamed entity and the
        // shared documents object to the operation one by one.
        Query query = Query.select(StringUtils.join(TeamMembershipEntity.MembershipColumns.values(), ","));
        ao.stream(TeamMembershipEntity.class, query, entity -> teamMembershipOperation.executeWith(entity, membershipDocs));
    }

    @Override
    public Multimap<TeamMemberModel, TeamMembershipModel> getMemberships(final int teamId,
                                                                         final LocalDateRange dateRange) {
        final QueryBuilder queryBuilder = getMemberQueryBuilder(dateRange, null, null, teamId);
        final Query query = queryBuilder.buildTeamMembershipQuery()
                .alias(TeamMembershipEntity.class, MEMBERSHIP)
                .alias(TeamMemberEntity.class, MEMBER)
                .join(TeamMemberEntity.class,
                        MEMBER + "." + TeamMemberEntity.MemberColumns.ID + " = " +
                                MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.TEAM_MEMBER_ID);
        // The list-backed multimap keeps every membership of a member in the order streamed, with
        // no deduplication of values.
        Multimap<TeamMemberModel, TeamMembershipModel> membershipModelsMap = ArrayListMultimap.create();

        ao.stream(TeamMembershipEntity.class, query, entity -> addMemberAndMembershipToMap(entity, membershipModelsMap));

        return membershipModelsMap;
    }

    private void addMemberAndMembershipToMap(final TeamMembershipEntity entity,
                                             final Multimap<TeamMemberModel, TeamMembershipModel> membershipModelsMap) {
        // A null entity is skipped, so it never adds a key without a membership.
        if (entity != null) {
            final TeamMembershipModel membershipModel = createMembershipModel(entity);
            final TeamMemberModel memberModel = new TeamMemberModel(entity.getTeamMember());
            membershipModelsMap.put(memberModel, membershipModel);
        }
    }

    @Override
    public boolean setProgram(int teamId, int programId) {
        final TeamEntity teamEntity = ao.get(TeamEntity.class, teamId);
        if (teamEntity == null) {
            return false;
        }
        final ProgramEntity programEntity = ao.get(ProgramEntity.class, programId);
        teamEntity.setProgram(programEntity);
        teamEntity.save();
        // The updated team replaces its single-team cache entry right away.
        cache(teamEntity);
        return true;
    }

    /**
     * Writes member, role, dates and availability onto the membership and saves it; if the member
     * or role id points to no row, only a debug line is logged and the entity is not changed or
     * saved.
     */
    private void saveMembership(final TeamMembershipModel model, final TeamMembershipEntity membership) {
        final TeamMemberEntity teamMember = ao.get(TeamMemberEntity.class, model.getTeamMemberId());
        final TeamRoleEntity teamRole = ao.get(TeamRoleEntity.class, model.getTeamRoleModel().getId());
        if (teamMember == null || teamRole == null) {
            log.debug("Team member or Team role null, model.getTeamMemberId: " + model.getTeamMemberId() + ", model.getTeamRoleModel.getId: " + model.getTeamRoleModel().getId());
        } else {
            membership.setTeamMember(teamMember);
            membership.setTeamRole(teamRole);
            // Null model dates are stored as null, which keeps that side of the membership open.
            membership.setFromDate(model.getFromDate() == null ? null : model.getFromDate().toDate());
            membership.setToDate(model.getToDate() == null ? null : model.getToDate().toDate());
            membership.setAvailability(model.getAvailability());
            membership.save();
            indexingHelper.dispatchEventForUpdatedMembership(membership, teamMember);
            // The cache eviction uses the member's type, so a group membership change clears every
            // user-team entry.
            clearUserTeamCache(teamMember.getMemberType(), teamMember.getMemberKey());
        }
    }

    /**
     * Returns the first role flagged as default, or null when no role is; if several carry the
     * flag, which one comes first depends on the database.
     */
    private TeamRoleEntity getDefaultTeamRoleEntity() {
        final List<TeamRoleEntity> defaultRoles = Lists.newArrayList();
        final Query defaultRoleQuery = selectAllRoleFields().where(TeamRoleEntity.RoleColumns.DEFAULT + EQUALS, true);
        ao.stream(TeamRoleEntity.class, defaultRoleQuery, roleEntity -> defaultRoles.add(roleEntity));

        if (defaultRoles.isEmpty()) {
            log.info("No default team-role configured.");
            return null;
        }

        return defaultRoles.iterator().next();
    }

    /**
     * Fetches the default team role. If none is set, the first existing role, or a newly
     * created "Member" role when there are no roles, becomes the default.
     */
    @Override
    public TeamRoleModel getDefaultTeamRole() {
        TeamRoleEntity defaultTeamRoleEntity = getDefaultTeamRoleEntity();
        TeamRoleModel newDefaultTeamRole;
        if (defaultTeamRoleEntity == null) {
            Set<TeamRoleModel> allRoles = getTeamRoles();
            if (!allRoles.isEmpty()) {
                // The first role in the sorted set, the lowest in TeamRoleModel order, becomes the
                // new default.
                newDefaultTeamRole = setDefaultTeamRole(allRoles.iterator().next().getId());
            } else {
                newDefaultTeamRole = setDefaultTeamRole(createTeamRole(TEAM_ROLE_DEFAULT, TEAM_ROLE_DEFAULT_I18N_KEY).getId());
            }
            return newDefaultTeamRole;
        } else {
            return new TeamRoleModelImpl(defaultTeamRoleEntity);
        }
    }

    @Override
    public TeamRoleModel setDefaultTeamRole(final int roleId) {
        final TeamRoleEntity teamRole = getTeamRoleEntity(roleId);
        if (teamRole == null) {
            throw new IllegalArgumentException("Role not found with id: " + roleId);
        }

        final List<TeamRoleEntity> teamRoleEntities = Lists.newArrayList();
        ao.stream(TeamRoleEntity.class, selectAllRoleFields().where(TeamRoleEntity.RoleColumns.DEFAULT + EQUALS, true),
                teamRoleEntity -> teamRoleEntities.add(ao.get(TeamRoleEntity.class, teamRoleEntity.getID())));

        for (final TeamRoleEntity tr : teamRoleEntities) {
            tr.setDefault(false);
            tr.save();
        }

        teamRole.setDefault(true);
        teamRole.save();
        return new TeamRoleModelImpl(teamRole);
    }

    /**
     * Create a new TeamRole-entity based on the name.
     * The name can be an actual user-written name or an i18n-key
     *
     * @param name name of the team-role
     * @param key  if the {@code name} is an i18n-key, then put it here, otherwise leave empty
     * @return TeamRoleModel of created entity
     */
    @Override
    public TeamRoleModel createTeamRole(@Nonnull final String name, @Nullable final String key) {
        TeamRoleEntity teamRole = ao.create(TeamRoleEntity.class, new DBParam(TeamRoleEntity.RoleColumns.NAME.name(), name));
        // The i18n key is set after creation; a null key means the name is the role's own text.
        teamRole.setI18nKey(key);
        teamRole.save();
        return new TeamRoleModelImpl(teamRole);
    }

    @Override
    public TeamRoleModel updateTeamRole(final int roleId, @Nonnull final String name) {
        final TeamRoleEntity teamRole = ao.get(TeamRoleEntity.class, roleId);
        if (teamRole == null) {
            return null;
        }
        final String oldName = teamRole.getName();

        // Always update the name field and clear the i18n-field
        teamRole.setName(name);
        teamRole.setI18nKey(null);
        teamRole.save();

        teamEventManager.dispatchTeamRoleUpdateNameEvent(oldName, name);
        return new TeamRoleModelImpl(teamRole);
    }

    @Override
    public boolean deleteTeamRole(final int roleId) {
        final TeamRoleEntity teamRole = getTeamRoleEntity(roleId);
        if (teamRole == null) {
            throw new IllegalArgumentException("Role not found with id: " + roleId);
        }

        // Ensure we have a target team-role
        ensureDefaultTeamRoleExists();
        final TeamRoleEntity defaultRole = getDefaultTeamRoleEntity();

        if (defaultRole == null) {
            // Reached only if the default role still cannot be found right after
            // ensureDefaultTeamRoleExists.
            throw new IllegalStateException("Failed to ensure that a default team role exists.");
        }

        if (defaultRole.getID() == roleId) {
            // Default role can't be deleted
            return false;
        }

        final String oldName = teamRole.getName();
        // Replace role in associated memberships
        final TeamMembershipEntity[] teamMemberships = ao.find(TeamMembershipEntity.class,
                TeamMembershipEntity.MembershipColumns.TEAM_ROLE_ID + EQUALS, roleId);

        for (final TeamMembershipEntity tme : teamMemberships) {
            tme.setTeamRole(defaultRole);
            tme.save();
        }

        // Notify that memberships of the deleted role now carry the default role's name
        teamEventManager.dispatchTeamRoleUpdateNameEvent(oldName, defaultRole.getName());

        // The role row is deleted only after all of its memberships point to the default role.
        ao.delete(teamRole);
        return true;
    }

    /**
     * Unlike getDefaultTeamRole, this always creates a new "Member" role when no default exists,
     * even if other roles exist.
     */
    private void ensureDefaultTeamRoleExists() {
        TeamRoleEntity defaultTeamRoleEntity = getDefaultTeamRoleEntity();

        if (defaultTeamRoleEntity == null) {
            TeamRoleModel newDefaultTeamRole = createTeamRole(TEAM_ROLE_DEFAULT, TEAM_ROLE_DEFAULT_I18N_KEY);
            setDefaultTeamRole(newDefaultTeamRole.getId());
        }
    }

    /**
     * Writes key, type and team onto the member, saves it, dispatches the index event and clears
     * the user-team entries for that key, or all of them for a group.
     */
    private void saveMember(final TeamMemberModel model, final TeamMemberEntity member) {
        member.setMemberKey(model.getMemberKey());
        member.setMemberType(model.getType());
        member.setTeam(ao.get(TeamEntity.class, model.getTeamId()));
        member.save();
        indexingHelper.dispatchEventForUpdatedMember(member);
        clearUserTeamCache(member.getMemberType(), model.getMemberKey());
    }

    private TeamMembershipModel createMembershipModel(final TeamMembershipEntity membership) {
        // Returns null for a null entity, so callers pass on a missing row as null.
        if (membership == null) {
            return null;
        }

        TeamMembershipModel model = new TeamMembershipModel();
        model.setId(membership.getID());
        model.setTeamMemberId(membership.getTeamMember().getID());
        model.setTeamId(membership.getTeamMember().getTeam().getID());
        // A membership with no role gives a model with no role.
        if (membership.getTeamRole() != null) {
            model.setTeamRoleModel(new TeamRoleModelImpl(membership.getTeamRole()));
        }
        model.setAvailability(membership.getAvailability());
        // The to date is kept as the exclusive end of the range.
        model.setDateRange(LocalDateRange.withEndExclusive(membership.getFromDate(), membership.getToDate()));
        return model;
    }

    @Override
    public TeamLink addLink(final int teamId, final TeamLink link) {
        final TeamEntity teamEntity = ao.get(TeamEntity.class, teamId);
        if (teamEntity == null) {
            return null;
        }
        final TeamLinkEntity linkEntity = ao.create(TeamLinkEntity.class,
                new DBParam(TeamLinkEntity.LinkColumns.TEAM_ID.name(), teamEntity.getID()),
                new DBParam(TeamLinkEntity.LinkColumns.SCOPE.name(), link.getScope()),
                new DBParam(TeamLinkEntity.LinkColumns.TYPE.name(), link.getScopeType()));
        linkEntity.save();
        return new TeamLinkImpl(linkEntity.getID(), linkEntity.getType(), linkEntity.getScope(), teamEntity.getID(), teamEntity.getName());
    }

    @Override
    public List<TeamLink> getLinks(final int teamId, final boolean isAgileEnabled) {
        final TeamEntity teamEntity = ao.get(TeamEntity.class, teamId);
        if (teamEntity == null) {
            return Lists.newArrayList();
        }
        return getLinks(teamId, teamEntity.getName(), isAgileEnabled);
    }

    @Override
    public List<TeamLink> getLinks(TeamModel teamModel, boolean isAgileEnabled) {
        if (teamModel == null) {
            return Lists.newArrayList();
        }
        return getLinks(teamModel.getId(), teamModel.getName(), isAgileEnabled);
    }

    /**
     * Builds the links of one team, labelling each with the given team id and name instead of
     * reading the team through each link.
     */
    private List<TeamLink> getLinks(final int teamId, final String teamName, final boolean isAgileEnabled) {
        final List<TeamLink> result = Lists.newArrayList();
        final Query query = selectAllTeamLinkFields();
        // Without Agile, only project links are returned.
        if (isAgileEnabled) {
            // With Agile all link types are returned; otherwise the extra condition keeps only
            // project links.
            query.where(TeamLinkEntity.LinkColumns.TEAM_ID + EQUALS, teamId);
        } else {
            query.where(TeamLinkEntity.LinkColumns.TEAM_ID + EQUALS_AND + TeamLinkEntity.LinkColumns.TYPE + "= ?",
                    teamId, TeamLink.Type.project);
        }
        ao.stream(TeamLinkEntity.class, query, linkEntity -> result.add(toTeamLink(linkEntity, teamId, teamName)));

        return result;
    }

    @Override
    public List<TeamLink> getLinks(final int teamId) {
        final TeamEntity teamEntity = ao.get(TeamEntity.class, teamId);
        if (teamEntity == null) {
            return Lists.newArrayList();
        }
        final String teamName = teamEntity.getName();
        final List<TeamLink> result = Lists.newArrayList();
        final Query query = selectAllTeamLinkFields().where(TeamLinkEntity.LinkColumns.TEAM_ID + EQUALS, teamId);
        ao.stream(TeamLinkEntity.class, query, linkEntity -> result.add(toTeamLink(linkEntity, teamId, teamName)));

        return result;
    }

    private TeamLink toTeamLink(final TeamLinkEntity entity, final int teamId, final String teamName) {
        return new TeamLinkImpl(entity.getID(), entity.getType(), entity.getScope(), teamId, teamName);
    }

    @Override
    public List<TeamLink> getLinksByScope(final long scopeId, final TeamLink.Type scopeType) {
        final List<TeamLink> result = Lists.newArrayList();
        final Query query = selectAllTeamLinkFields().where(TeamLinkEntity.LinkColumns.SCOPE + EQUALS_AND +
                TeamLinkEntity.LinkColumns.TYPE + EQUALS, scopeId, scopeType);
        ao.stream(TeamLinkEntity.class, query, linkEntity -> result.add(toTeamLink(linkEntity)));

        return result;
    }

    private TeamLink toTeamLink(final TeamLinkEntity entity) {
        return new TeamLinkImpl(entity.getID(), entity.getType(), entity.getScope(), entity.getTeam().getID(),
                entity.getTeam().getName());
    }

    @Override
    public Collection<TeamMemberModel> getTeamMembersByRole(final LocalDateRange dateRange, final int teamRoleId) {
        final Collection<TeamMemberModel> teamMembers = Lists.newArrayList();
        final QueryBuilder queryBuilder = new QueryBuilder()
                .add(new QueryBuilder.Clause(MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.TEAM_ROLE_ID, " = ", teamRoleId))
                .add(new QueryBuilder.Clause(MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.FROM_DATE
                        + IS_NULL_OR + MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.FROM_DATE, " < ", dateRange.getEndExclusive().toDate()))
                .add(new QueryBuilder.Clause(MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.TO_DATE
                        + IS_NULL_OR + MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.TO_DATE, ">", dateRange.getStartInclusive().toDate()));

        final Query query = queryBuilder.buildMemberQuery().alias(TeamMemberEntity.class, MEMBER)
                .alias(TeamMembershipEntity.class, MEMBERSHIP)
                .join(TeamMembershipEntity.class,
                        MEMBER + "." + TeamMemberEntity.MemberColumns.ID + " = " +
                                MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.TEAM_MEMBER_ID);

        ao.stream(TeamMemberEntity.class, query, memberEntity -> teamMembers.add(new TeamMemberModel(memberEntity)));
        return teamMembers;
    }

    @Override
    public List<TeamModel> getTeamsByLinkScope(final long scopeId, final TeamLink.Type scopeType) {
        // Wraps the single scope id in a list for the collection overload.
        return getTeamsByLinkScope(Lists.newArrayList(scopeId), scopeType);
    }

    @Override
    public List<TeamModel> getTeamsByLinkScope(final Collection<Long> scopeIds, final TeamLink.Type scopeType) {
        final Collection<TeamModel> scopeTeams = Sets.newHashSet();
        final QueryBuilder queryBuilder = new QueryBuilder();
        queryBuilder.add(new QueryBuilder.Clause(LINK + "." + TeamLinkEntity.LinkColumns.TYPE, "=", scopeType));
        queryBuilder.add(new QueryBuilder.InClause(LINK + "." + TeamLinkEntity.LinkColumns.SCOPE, scopeIds));
        final Query query = queryBuilder.buildTeamQuery().alias(TeamEntity.class, TEAM)
                .alias(TeamLinkEntity.class, LINK)
                .join(TeamLinkEntity.class, TEAM + "." + TeamEntity.TeamColumns.ID + " = " +
                        LINK + "." +TeamLinkEntity.LinkColumns.TEAM_ID);

        ao.stream(TeamEntity.class, query, teamEntity -> scopeTeams.add(TeamProgramModelBuilder.toTeam(teamEntity, userRepository)));

        return Lists.newArrayList(scopeTeams);
    }

    @Override
    public TeamLinkImpl removeLink(final int teamId, final int linkId) {
        final TeamEntity teamEntity = ao.get(TeamEntity.class, teamId);
        if (teamEntity == null) {
            return null;
        }
        final TeamLinkEntity entity = ao.get(TeamLinkEntity.class, linkId);
        if (entity == null || entity.getTeam().getID() != teamId) {
            return null;
        }
        // The returned copy is built before the delete, while the entity's fields can still be
        // read.
        final TeamLinkImpl result =
                new TeamLinkImpl(entity.getID(), entity.getType(), entity.getScope(), teamId, teamEntity.getName());
        entity.getTeam();
        ao.delete(entity);
        return result;
    }

    @Override
    public void deleteLinks(final long scopeId, final TeamLink.Type scopeType) {
        final TeamLinkEntity[] teamLinkEntities = ao.find(TeamLinkEntity.class,
                TeamLinkEntity.LinkColumns.SCOPE + EQUALS_AND +
                TeamLinkEntity.LinkColumns.TYPE + EQUALS, scopeId, scopeType);
        for (TeamLinkEntity teamLinkEntity : teamLinkEntities) {
            teamLinkEntity.getTeam();
        }
        ao.delete(teamLinkEntities);
    }

    @Override
    public List<Long> getLinkedScopes(final TeamLink.Type scopeType) {
        final Set<Long> ids = Sets.newHashSet();
        ao.stream(TeamLinkEntity.class, Query.select(TeamLinkEntity.LinkColumns.ID + "," +
                TeamLinkEntity.LinkColumns.SCOPE).where(TeamLinkEntity.LinkColumns.TYPE + EQUALS, scopeType),
                linkEntity -> ids.add(linkEntity.getScope()));

        return Lists.newArrayList(ids);
    }

    @Override
    public TeamLinkImpl getLink(final int linkId) {
        final TeamLinkEntity entity = ao.get(TeamLinkEntity.class, linkId);
        if (entity == null) {
            return null;
        }
        return new TeamLinkImpl(entity.getID(), entity.getType(), entity.getScope(), entity.getTeam().getID(),
                entity.getTeam().getName());
    }

    @Override
    public boolean doesTeamNameExist(String name) {
        return ao.count(TeamEntity.class, Query.select().where(TeamEntity.TeamColumns.NAME + EQUALS, name)) > 0;
    }

    @Override
    public boolean doesTeamNameExistOnAnotherTeam(String name, int teamId) {
        return ao.count(TeamEntity.class,
                Query.select()
                        .where(TeamEntity.TeamColumns.NAME + EQUALS_AND +
                                TeamEntity.TeamColumns.ID + " <> ?", name, teamId)) > 0;
    }

    @Override
    public Collection<String> getUsersAssociatedWithTeams() {
        final Set<String> users = Sets.newHashSet();
        ao.stream(TeamEntity.class, selectAllTeamFields(), teamEntity -> addLeadsToUsers(users, teamEntity));
        final Query teamMemberQuery =
                Query.select().where(TeamMemberEntity.MemberColumns.MEMBER_TYPE + EQUALS, TeamMember.Type.USER);
        ao.stream(TeamMemberEntity.class, teamMemberQuery, teamMemberEntity -> addToUsers(users, teamMemberEntity));

        return users;
    }

    @Override
    public List<MemberPeriod> getTeamMemberPeriods(Collection<Long> teamIds) {
        List<MemberPeriod> memberPeriods = Lists.newArrayList();

        if (teamIds.isEmpty()) {
            return memberPeriods;
        }

        // The empty user key list adds no member key condition.
        ao.stream(TeamMembershipEntity.class, getMembershipQuery(teamIds, Lists.newArrayList()), teamMembershipEntity -> addMemberPeriod(teamMembershipEntity, memberPeriods));

        return memberPeriods;
    }

    private void addMemberPeriod(final TeamMembershipEntity entity, final List<MemberPeriod> memberPeriods) {
        memberPeriods.add(TeamMembershipMapper.toMemberPeriod(entity));
    }

    /**
     * Joins memberships to members so the member-table conditions from the builder apply.
     */
    private Query getMembershipQuery(final Collection<Long> teamIds, final Collection<String> userKeys) {
        final QueryBuilder queryBuilder = getMemberQueryBuilder(teamIds, userKeys);
        return queryBuilder.buildTeamMembershipQuery().alias(TeamMembershipEntity.class, MEMBERSHIP)
                .alias(TeamMemberEntity.class, MEMBER)
                .join(TeamMemberEntity.class,
                        MEMBERSHIP + "." + TeamMembershipEntity.MembershipColumns.TEAM_MEMBER_ID + "= " + MEMBER + "." +
                                TeamMemberEntity.MemberColumns.ID);
    }

    /**
     * Adds an IN clause for each collection that is not empty; with both empty there are no
     * conditions.
     */
    private QueryBuilder getMemberQueryBuilder(final Collection<Long> teamIds, final Collection<String> userKeys) {
        final QueryBuilder queryBuilder = new QueryBuilder();
        if (!teamIds.isEmpty()) {
            queryBuilder.add(new QueryBuilder.InClause(MEMBER + "." + TeamMemberEntity.MemberColumns.TEAM_ID, teamIds));
        }
        if (!userKeys.isEmpty()) {
            queryBuilder.add(new QueryBuilder.InClause(MEMBER + "." + TeamMemberEntity.MemberColumns.MEMBER_KEY, userKeys));
        }
        return queryBuilder;
    }

    private void addLeadsToUsers(final Set<String> users, final TeamEntity teamEntity) {
        if (StringUtils.isNotEmpty(teamEntity.getLead())) {
            users.add(teamEntity.getLead());
        }
    }

    private void addToUsers(final Set<String> users, final TeamMemberEntity teamMemberEntity) {
        if (StringUtils.isNotEmpty(teamMemberEntity.getMemberKey())) {
            users.add(teamMemberEntity.getMemberKey());
        }
    }

    private void removeTeamsFromCache(final Set<Integer> teamIds) {
        // Only the single-team cache is touched.
        for (Integer teamId : teamIds) {
            teamCache.remove(teamId);
        }
    }

    /**
     * Each helper selects every column of its entity's enum, joined with commas.
     */
    private Query selectAllTeamFields() {
        return Query.select(StringUtils.join(TeamEntity.TeamColumns.values(), ","));
    }

    private Query selectAllMembershipFields() {
        return Query.select(StringUtils.join(TeamMembershipEntity.MembershipColumns.values(), ","));
    }

    private Query selectAllRoleFields() {
        return Query.select(StringUtils.join(TeamRoleEntity.RoleColumns.values(), ","));
    }

    private Query selectAllTeamLinkFields() {
        return Query.select(StringUtils.join(TeamLinkEntity.LinkColumns.values(), ","));
    }

    /**
     * Any user's cached entry may include teams reached through groups, so a group change clears
     * the whole cache; a user change removes only the entries whose user key equals memberKey.
     */
    private void clearUserTeamCache(final TeamMember.Type memberType, final String memberKey) {
        if (TeamMember.Type.GROUP.equals(memberType)) {
            userTeamCache.removeAll();
        } else {
            // The keys are read from the cache and matching entries are removed one by one;
            // entries with a null user key are skipped.
            for (Pair<String, Collection<String>> userTeamCacheKey : userTeamCache.getKeys()) {
                if (userTeamCacheKey.getKey() != null && userTeamCacheKey.getKey().equals(memberKey)) {
                    userTeamCache.remove(userTeamCacheKey);
                }
            }
        }
    }

    private LocalDate today() {
        // The date comes from the injected system time rather than the JVM clock.
        return systemTime.currentSystemTime().toLocalDate();
    }

    /**
     * Builds the cached team list for a user key and group names from memberships active today,
     * both direct and through groups.
     */
    private class UserTeamsLoader implements ObjectCache.CacheLoader<Pair<String, Collection<String>>, CacheObject<Collection<TeamModel>>> {

        @Override
        public CacheObject<Collection<TeamModel>> load(@Nonnull Pair<String, Collection<String>> userKeyGroupsPair) {
            log.debug("UserTeamsLoader.load for " + userKeyGroupsPair);
            Collection<TeamModel> teams = Lists.newArrayList();

            String userKey = userKeyGroupsPair.getKey();
            // A null or blank user key yields an empty list even when groups are given.
            if (StringUtils.isNotBlank(userKey)) {
                Set<TeamEntity> teamEntities = getTeamEntitiesForMember(Lists.newArrayList(userKey), TeamMember.Type.USER);
                // The entity set merges user and group teams, so a team reached both ways is
                // listed once.
                teamEntities.addAll(getTeamEntitiesForMember(userKeyGroupsPair.getRight(), TeamMember.Type.GROUP));

                List<TeamModel> teamModels = teamEntities.stream().map(teamEntity ->
                        TeamProgramModelBuilder.toTeam(teamEntity, userRepository)).collect(Collectors.toList());
                teams.addAll(teamModels);
            }

            return new CacheObject<>(teams);
        }
    }

    /**
     * Fills the lead cache from the team rows whose lead column equals the user key.
     */
    private class LeadTeamsLoader implements ObjectCache.CacheLoader<String, CacheObject<Collection<TeamModel>>> {

        @Override
        public CacheObject<Collection<TeamModel>> load(@Nonnull String userKey) {
            log.debug("LeadTeamsLoader.load for " + userKey);
            Collection<TeamModel> teams = getTeamsFromDBWhereUserIsLead(userKey);

            return new CacheObject<>(teams);
        }

        private Collection<TeamModel> getTeamsFromDBWhereUserIsLead(String userKey) {
            List<TeamModel> teamModels = Lists.newArrayList();
            Query query = selectAllTeamFields().where(TeamEntity.TeamColumns.LEAD + " = ?", userKey);
            ao.stream(TeamEntity.class, query, teamEntity -> teamModels.add(TeamProgramModelBuilder.toTeam(teamEntity, userRepository)));

            return teamModels;
        }
    }

    /**
     * Fills the single-team cache on a miss by reading the team with ao.get and converting it with
     * TeamProgramModelBuilder.
     */
    private class TeamLoader implements ObjectCache.CacheLoader<Integer, CacheObject<TeamModel>> {

        @Override
        public CacheObject<TeamModel> load(@Nonnull Integer teamId) {
            log.debug("TeamLoader.load for " + teamId);
            TeamModel team = getTeamFromDB(teamId);

            return new CacheObject<>(team);
        }

        private TeamModel getTeamFromDB(int teamId) {
            return TeamProgramModelBuilder.toTeam(ao.get(TeamEntity.class, teamId), userRepository);
        }
    }
}
