/*
 * Each dispatch method wraps its arguments in one event object and hands it to the publisher
 * straight away. There is no filtering or batching here; what happens next is up to whatever
 * listens on the publisher.
 */
package com.pridedor.team.service;

import com.pridedor.platform.api.event.EventPublisher;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamEventManager;
import com.pridedor.team.api.event.MembershipUpdateEvent;
import com.pridedor.team.api.event.TeamCreatedEvent;
import com.pridedor.team.api.event.TeamDeletedEvent;
import com.pridedor.team.api.event.TeamRoleUpdateNameEvent;
import com.pridedor.team.api.event.TeamUpdatedEvent;
import com.pridedor.team.api.indexing.SingleMembershipDoc;
import com.pridedor.team.internal.event.ProgramEvent;

import java.util.Collection;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Fires the team events on the plug-in's event publisher.
 */
@Component
public class TeamEventManagerImpl implements TeamEventManager {
    private final EventPublisher eventPublisher;

    public TeamEventManagerImpl(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void dispatchTeamCreatedEvent(Team team) {
        eventPublisher.publish(new TeamCreatedEvent(team));
    }

    @Override
    public void dispatchTeamUpdatedEvent(Team team) {
        eventPublisher.publish(new TeamUpdatedEvent(team));
    }

    @Override
    public void dispatchTeamDeletedEvent(Team team) {
        eventPublisher.publish(new TeamDeletedEvent(team));
    }

    /**
     * The map is passed into the event without being read or checked here.
     */
    @Override
    public void dispatchMembershipUpdateEvent(Map<String, SingleMembershipDoc> membershipDocMap) {
        eventPublisher.publish(new MembershipUpdateEvent(membershipDocMap));
    }

    /**
     * The old and the new role name travel together in one event.
     */
    @Override
    public void dispatchTeamRoleUpdateNameEvent(String oldName, String newName) {
        eventPublisher.publish(new TeamRoleUpdateNameEvent(oldName, newName));
    }

    /**
     * Publishes ProgramEvent from the internal event package, which carries only the ids of the
     * affected teams.
     */
    @Override
    public void dispatchProgramChangeEvent(Collection<Integer> teamIds) {
        eventPublisher.publish(new ProgramEvent(teamIds));
    }
}
