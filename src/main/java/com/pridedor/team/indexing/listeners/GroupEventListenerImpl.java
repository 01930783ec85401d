/*
 * Reacts to Crowd group events by refreshing the team user index through UserIndexWriteService.
 * Group deletion and membership removal both ask TeamService which teams hold the group as a
 * member and reindex each of those teams; membership removal first updates the removed user's own
 * entry. Membership creation is handed off by group name alone. The bean registers itself with the
 * event publisher once Spring has set it up and unregisters on shutdown, so callbacks only arrive
 * between those two points.
 */
package com.pridedor.team.indexing.listeners;

import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipCreatedEvent;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.bc.ServiceOutcome;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.indexing.UserIndexWriteService;
import com.pridedor.team.rest.v2.TeamMembership;

import java.util.Collection;

import org.springframework.stereotype.Component;

@Component
public class GroupEventListenerImpl implements GroupEventListener {
    private final UserIndexWriteService userIndexWriteService;
    private final EventPublisher eventPublisher;
    private final UserRepository userRepository;
    private final TeamService teamService;

    public GroupEventListenerImpl(UserIndexWriteService userIndexWriteService,
                                  EventPublisher eventPublisher, UserRepository userRepository,
                                  TeamService teamService) {
        this.userIndexWriteService = userIndexWriteService;
        this.eventPublisher = eventPublisher;
        this.userRepository = userRepository;
        this.teamService = teamService;
    }

    @Override
    @EventListener
    public void onGroupDeleted(GroupDeletedEvent groupDeletedEvent) {
        // Memberships are looked up by the group's name; when the outcome is not valid, no team is
        // reindexed and the event is dropped without any error.
        ServiceOutcome<Collection<TeamMembership>> membershipsForGroup = teamService.getMembershipsForGroup(groupDeletedEvent.getGroupName());
        if (membershipsForGroup.isValid()) {
            for (TeamMembership teamMembership : membershipsForGroup.get()) {
                userIndexWriteService.reindexTeam(teamMembership.getTeam().getId());
            }
        }
    }

    @Override
    @EventListener
    public void onGroupMembershipDeleted(GroupMembershipDeletedEvent groupMembershipDeletedEvent) {
        // The member named by the event is updated, and the teams that have the group as a member
        // are reindexed, so the member's rows through the group go.
        userIndexWriteService.updateIndexOnUserUpdate(
                userRepository.getUserByNameEvenWhenUnknown(groupMembershipDeletedEvent.getEntityName())
        );
        // The user update has already run by this point; the same invalid-outcome rule as group
        // deletion applies to the team reindex.
        ServiceOutcome<Collection<TeamMembership>> membershipsForGroup = teamService.getMembershipsForGroup(groupMembershipDeletedEvent.getGroupName());
        if (membershipsForGroup.isValid()) {
            for (TeamMembership teamMembership : membershipsForGroup.get()) {
                userIndexWriteService.reindexTeam(teamMembership.getTeam().getId());
            }
        }
    }

    @Override
    @EventListener
    public void onGroupMemberShipCreated(GroupMembershipCreatedEvent groupMembershipCreatedEvent) {
        // Only the group name is forwarded, so the name of the new member carried by the event is
        // not read here.
        userIndexWriteService.updateIndexOnGroupChange(groupMembershipCreatedEvent.getGroupName());
    }

    @Override
    public void destroy() throws Exception {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        eventPublisher.register(this);
    }
}
