/*
 * Declares one dispatch method for each kind of change: team events take the Team, membership
 * updates take SingleMembershipDocs keyed by string, role renames take the old and new names, and
 * program changes take the affected team ids.
 */
package com.pridedor.team.api;

import com.pridedor.team.api.indexing.SingleMembershipDoc;

import java.util.Collection;
import java.util.Map;

/**
 * Publishes the plug-in's team, membership, role and program events.
 */
public interface TeamEventManager {
    void dispatchTeamCreatedEvent(Team team);

    void dispatchTeamUpdatedEvent(Team team);

    void dispatchTeamDeletedEvent(Team team);

    void dispatchMembershipUpdateEvent(Map<String, SingleMembershipDoc> membershipDocMap);

    void dispatchTeamRoleUpdateNameEvent(String oldName, String newName);

    void dispatchProgramChangeEvent(Collection<Integer> teamIds);
}
