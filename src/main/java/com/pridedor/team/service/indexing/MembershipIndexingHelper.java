/*
 * Turns team, team-member and membership entities into membership index documents and hands each
 * resulting map to the event manager as one membership update event. Each public dispatch method
 * builds a fresh map through a matching builder method and then dispatches it. Group members are
 * expanded through the group manager, so every user in the group gets its own entry, while a user
 * member produces one entry under its own key. Update maps are keyed by each document's unique
 * key, so entries that share a key collapse to the last one put. Delete maps are keyed by the
 * membership id joined to the user key.
 */
package com.pridedor.team.service.indexing;

import com.google.common.collect.Maps;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.ao.TeamEntity;
import com.pridedor.team.ao.v2.member.TeamMemberEntity;
import com.pridedor.team.ao.v2.membership.TeamMembershipEntity;
import com.pridedor.team.api.TeamEventManager;
import com.pridedor.team.api.indexing.SingleMembershipDoc;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.service.util.TempoTeamsGroupManager;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

// Builds membership documents and dispatches membership update events for team member membership updates,
// team member updates, team updates, and membership deletions.
public class MembershipIndexingHelper {
    private final TeamEventManager eventManager;
    private final TempoTeamsGroupManager tempoTeamsGroupManager;

    public MembershipIndexingHelper(TeamEventManager eventManager, TempoTeamsGroupManager tempoTeamsGroupManager) {
        this.eventManager = eventManager;
        this.tempoTeamsGroupManager = tempoTeamsGroupManager;
    }

    public void dispatchEventForUpdatedMembership(TeamMembershipEntity membership, TeamMemberEntity member) {
        Map<String, SingleMembershipDoc> membershipDocMap = getMapForMembershipUpdate(membership, member);

        eventManager.dispatchMembershipUpdateEvent(membershipDocMap);
    }

    /**
     * The team is read from the member itself, and every membership of that member is included:
     * one document per membership for each resolved user.
     */
    public void dispatchEventForUpdatedMember(TeamMemberEntity member) {
        TeamEntity team = member.getTeam();
        Map<String, SingleMembershipDoc> membershipDocMap = getMapForMemberUpdate(member, team);

        eventManager.dispatchMembershipUpdateEvent(membershipDocMap);
    }

    /**
     * Covers all members of the team, so a single event carries documents for every membership of
     * every member.
     */
    public void dispatchEventForUpdatedTeam(TeamEntity team) {
        Map<String, SingleMembershipDoc> membershipDocMap = getMapForTeamUpdate(team);

        eventManager.dispatchMembershipUpdateEvent(membershipDocMap);
    }

    /**
     * Only the member's type and key are read from the entity; the membership and team ids are
     * used as given.
     */
    public void dispatchEventForDeletedMembership(int membershipId, TeamMemberEntity member, int teamId) {
        Map<String, SingleMembershipDoc> membershipDocMap = getMapForDelete(membershipId, member, teamId);

        eventManager.dispatchMembershipUpdateEvent(membershipDocMap);
    }

    /**
     * Adds delete entries to a map the caller owns, so several deletions can be gathered before
     * one dispatch. Keys are the membership id followed by the user key with spaces replaced by
     * underscores; for example, id 12 and key "jane doe" give "12jane_doe".
     */
    public void addToMapForDelete(Map<String, SingleMembershipDoc> membershipDocMap, String memberKey, boolean isGroup,
                                  int membershipId, int teamId) {
        if (isGroup) {
            Collection<TempoUser> users = tempoTeamsGroupManager.getTempoUsersInGroup(memberKey);

            for (TempoUser user : users) {
                // For a group member, each resolved user's key is put with a null value rather
                // than with a DELETE document.
                membershipDocMap.put(membershipId + StringUtils.replace(user.getKey(), " ", "_"), null);
            }
        } else {
            // A user member gets a full document marked DELETE that carries the user key, team id
            // and membership id.
            SingleMembershipDoc membershipDoc = new SingleMembershipDoc.Builder()
                    .withUserKey(memberKey)
                    .withTeamId(teamId)
                    .withMembershipId(membershipId)
                    .withAction(SingleMembershipDoc.ActionType.DELETE)
                    .build();

            membershipDocMap.put(membershipId + StringUtils.replace(memberKey, " ", "_"), membershipDoc);
        }
    }

    protected Map<String, SingleMembershipDoc> getMapForDelete(int membershipId, TeamMemberEntity member, int teamId) {
        Map<String, SingleMembershipDoc> membershipDocMap = Maps.newHashMap();
        // Any member type other than GROUP is handled as a single user.
        boolean isGroup = member.getMemberType().equals(TeamMember.Type.GROUP);

        addToMapForDelete(membershipDocMap, member.getMemberKey(), isGroup, membershipId, teamId);

        return membershipDocMap;
    }

    protected Map<String, SingleMembershipDoc> getMapForMembershipUpdate(TeamMembershipEntity membership,
                                                                         TeamMemberEntity member) {
        Map<String, SingleMembershipDoc> membershipDocMap = Maps.newHashMap();
        // The team comes from the membership's own team member, while the member argument decides
        // whether group expansion happens and which key is used.
        TeamEntity team = membership.getTeamMember().getTeam();
        if (member.getMemberType().equals(TeamMember.Type.GROUP)) {
            Collection<TempoUser> users = tempoTeamsGroupManager.getTempoUsersInGroup(member.getMemberKey());

            for (TempoUser user : users) {
                String userKey = user.getKey();
                SingleMembershipDoc doc = getSingleMembershipDoc(membership, team, membership.getID(), userKey);

                membershipDocMap.put(doc.getUniqueKey(), doc);
            }
        } else {
            String userKey = member.getMemberKey();
            SingleMembershipDoc doc = getSingleMembershipDoc(membership, team, membership.getID(), userKey);

            membershipDocMap.put(doc.getUniqueKey(), doc);
        }

        return membershipDocMap;
    }

    protected Map<String, SingleMembershipDoc> getMapForTeamUpdate(TeamEntity team) {
        TeamMemberEntity[] members = team.getAllTeamMembers();
        Map<String, SingleMembershipDoc> membershipDocMap = Maps.newHashMap();

        for (TeamMemberEntity member : members) {
            // With putAll, a later member's document replaces an earlier one that shares its
            // unique key.
            membershipDocMap.putAll(getMapForMemberUpdate(member, team));
        }

        return membershipDocMap;
    }

    private Map<String, SingleMembershipDoc> getMapForMemberUpdate(TeamMemberEntity member, TeamEntity team) {
        Map<String, SingleMembershipDoc> membershipDocMap = Maps.newHashMap();
        // The memberships are read once and reused for every user of a group, giving users times
        // memberships documents; a group of 3 users with 2 memberships yields up to 6.
        TeamMembershipEntity[] memberships = member.getMemberships();

        if (member.getMemberType().equals(TeamMember.Type.GROUP)) {
            Collection<TempoUser> users = tempoTeamsGroupManager.getTempoUsersInGroup(member.getMemberKey());

            for (TempoUser user : users) {
                String userKey = user.getKey();

                membershipDocMap.putAll(getMembershipDocMap(memberships, team, userKey));
            }
        } else {
            membershipDocMap.putAll(getMembershipDocMap(memberships, team, member.getMemberKey()));
        }

        return membershipDocMap;
    }

    private Map<String, SingleMembershipDoc> getMembershipDocMap(TeamMembershipEntity[] memberships, TeamEntity team,
                                                                 String userKey) {
        Map<String, SingleMembershipDoc> membershipDocMap = Maps.newHashMap();

        for (TeamMembershipEntity membership : memberships) {
            SingleMembershipDoc doc = getSingleMembershipDoc(membership, team, membership.getID(), userKey);
            membershipDocMap.put(doc.getUniqueKey(), doc);
        }

        return membershipDocMap;
    }

    /**
     * Builds a document without setting an action, unlike the delete path. The range treats the
     * membership's to-date as an exclusive end.
     */
    private SingleMembershipDoc getSingleMembershipDoc(TeamMembershipEntity membership, TeamEntity team,
                                                       int membershipId, String userKey) {
        return SingleMembershipDoc.Builder.aMembershipDoc()
                .withUserKey(userKey)
                .withTeamRoleId(membership.getTeamRole().getID())
                .withTeamRoleName(membership.getTeamRole().getName())
                .withTeamId(team.getID())
                .withTeamName(team.getName())
                .withDateRange(LocalDateRange.withEndExclusive(membership.getFromDate(), membership.getToDate()))
                .withMembershipId(membershipId)
                .build();
    }
}
