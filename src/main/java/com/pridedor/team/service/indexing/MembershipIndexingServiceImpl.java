/*
 * Builds sets of membership index documents for a full reindex, a single user, a group or a team,
 * and wraps every result in a successful ServiceOutcome. Data comes from the team AO service in
 * two forms: entities, which the per-membership callback handles, and REST TeamMembership objects,
 * which the user and group builders handle. Group memberships are expanded through the group
 * manager, so each user in the group receives its own document per membership. The two paths build
 * date ranges differently: entity dates are treated as end-exclusive, while REST date strings are
 * parsed and treated as end-inclusive.
 */
package com.pridedor.team.service.indexing;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.google.common.collect.Lists;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.TeamEntity;
import com.pridedor.team.ao.TeamMembershipOperation;
import com.pridedor.team.ao.v2.member.TeamMemberModel;
import com.pridedor.team.ao.v2.membership.TeamMembershipEntity;
import com.pridedor.team.api.indexing.MembershipIndexingService;
import com.pridedor.team.api.indexing.SingleMembershipDoc;
import com.pridedor.team.api.indexing.UsersMembershipDocs;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.api.role.TeamRole;
import com.pridedor.team.rest.v2.TeamMembership;
import com.pridedor.team.service.role.TeamRoleImpl;
import com.pridedor.team.service.util.TempoTeamsGroupManager;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MembershipIndexingServiceImpl implements MembershipIndexingService {
    private final TeamAOService aoService;

    private final TempoTeamsGroupManager teamsGroupManager;

    @Autowired
    public MembershipIndexingServiceImpl(final TeamAOService aoService, final TempoTeamsGroupManager teamsGroupManager) {
        this.aoService = aoService;
        this.teamsGroupManager = teamsGroupManager;
    }

    @Override
    public ServiceOutcome<UsersMembershipDocs> getInfoFromAllMemberships() {
        final UsersMembershipDocs membershipDocs = new UsersMembershipDocsImpl();

        // The AO service drives the iteration over memberships and passes a docs collection to the
        // callback, which fills whatever collection it receives; the outcome returns the
        // collection created above.
        aoService.doWithAllTeamMemberships(membershipDocs, new TeamMembershipOperation() {
            @Override
            public void executeWith(final TeamMembershipEntity membership, final UsersMembershipDocs membershipDocs) {
                doExcecuteWith(membership, membershipDocs);
            }
        });

        return ServiceOutcomeImpl.ok(membershipDocs);
    }

    @Override
    public ServiceOutcome<UsersMembershipDocs> getMembershipInfoForSingleUser(String userKey) {
        // An unbounded date range is passed so that memberships from any period are included.
        return ServiceOutcomeImpl.ok(getUsersMembershipDocs(
                userKey,
                aoService.getUserMembershipsForUser(userKey, LocalDateRange.unbounded())
        ));
    }

    @Override
    public ServiceOutcome<UsersMembershipDocs> getMembershipInfoForGroup(String groupName) {
        return ServiceOutcomeImpl.ok(getGroupMembershipDocs(groupName, aoService.getAllMembershipsForGroup(groupName)));
    }

    @Override
    public ServiceOutcome<UsersMembershipDocs> getMembershipInfoForTeam(int teamId) {
        UsersMembershipDocs usersMembershipDocs = new UsersMembershipDocsImpl();

        // Each membership is looked up by its team member id so it can be routed by member type.
        for (TeamMembership membership: aoService.getAllMembershipsForTeam(teamId)) {
            TeamMemberModel teamMember = aoService.getTeamMember(membership.getTeamMemberId());
            // A membership whose team member cannot be found is skipped instead of failing the
            // whole team.
            if (teamMember == null) {
                continue;
            }

            // Each membership is wrapped in a one-element list so the collection-based builders
            // can be reused. Member types other than USER and GROUP add nothing.
            if (TeamMember.Type.USER.equals(teamMember.getType())) {
                usersMembershipDocs.addAll(getUsersMembershipDocs(
                        teamMember.getMemberKey(), Lists.newArrayList(membership)));
            } else if (TeamMember.Type.GROUP.equals(teamMember.getType())) {
                usersMembershipDocs.addAll(getGroupMembershipDocs(
                        teamMember.getMemberKey(), Lists.newArrayList(membership)));
            }
        }

        return ServiceOutcomeImpl.ok(usersMembershipDocs);
    }

    private UsersMembershipDocs getGroupMembershipDocs(final String groupName,
                                                       final Collection<TeamMembership> memberships) {
        // Group members are resolved at call time and each user gets one document per membership;
        // an empty group yields an empty result.
        Collection<TempoUser> usersInGroup = teamsGroupManager.getTempoUsersInGroup(groupName);
        UsersMembershipDocs usersMembershipDocs = new UsersMembershipDocsImpl();

        for (TempoUser user : usersInGroup) {
            usersMembershipDocs.addAll(getUsersMembershipDocs(user.getKey(), memberships));
        }

        return usersMembershipDocs;
    }

    private UsersMembershipDocs getUsersMembershipDocs(final String userKey,
                                                       final Collection<TeamMembership> memberships) {
        UsersMembershipDocs membershipDocs = new UsersMembershipDocsImpl();

        for (TeamMembership membership : memberships) {
            // Dates arrive as strings and go through stringToLocalDate, so a blank from or to date
            // becomes a null bound; the range is built end-inclusive.
            SingleMembershipDoc doc = SingleMembershipDoc.Builder.aMembershipDoc()
                            .withUserKey(userKey)
                            .withTeamRoleName(membership.getRole().getName())
                            .withTeamRoleId(membership.getRole().getId())
                            .withTeamId(membership.getTeam().getId())
                            .withTeamName(membership.getTeam().getName())
                            .withDateRange(LocalDateRange.withEndInclusive(stringToLocalDate(membership.getDateFrom()),
                                    stringToLocalDate(membership.getDateTo())))
                            .withMembershipId(membership.getId())
                            .build();

            membershipDocs.add(doc);
        }

        return membershipDocs;
    }

    /**
     * Null memberships and memberships without a team member are ignored.
     */
    protected void doExcecuteWith(TeamMembershipEntity membership, UsersMembershipDocs membershipDocs) {
        if (membership == null || membership.getTeamMember() == null) return;

        final String memberKey = membership.getTeamMember().getMemberKey();
        final TeamEntity team = membership.getTeamMember().getTeam();
        final String teamName = team.getName();
        final TeamMember.Type memberType = membership.getTeamMember().getMemberType();
        final TeamRole teamRole = new TeamRoleImpl(membership.getTeamRole().getID(),
                membership.getTeamRole().getName(), membership.getTeamRole().isDefault());

        // The builder holds every field except the user key, which is set just before each build
        // so that one builder serves all users of a group.
        SingleMembershipDoc.Builder docBuilder = SingleMembershipDoc.Builder.aMembershipDoc()
                .withTeamRoleName(teamRole.getName())
                .withTeamRoleId(teamRole.getId())
                .withTeamId(team.getID())
                .withTeamName(teamName)
                .withDateRange(LocalDateRange.withEndExclusive(membership.getFromDate(), membership.getToDate()))
                .withMembershipId(membership.getID());

        if (TeamMember.Type.GROUP.equals(memberType)) {
            Collection<TempoUser> usersInGroup = teamsGroupManager.getTempoUsersInGroup(memberKey);

            for (TempoUser userInGroup : usersInGroup) {
                docBuilder.withUserKey(userInGroup.getKey());
                membershipDocs.add(docBuilder.build());
            }
        } else {
            docBuilder.withUserKey(memberKey);
            membershipDocs.add(docBuilder.build());
        }
    }

    /**
     * Returns null for null, empty or whitespace-only strings. Otherwise Joda parses the string
     * and throws on a malformed value.
     */
    private static LocalDate stringToLocalDate(String dateString) {
        return StringUtils.isNotBlank(dateString) ? new LocalDate(dateString) : null;
    }
}
