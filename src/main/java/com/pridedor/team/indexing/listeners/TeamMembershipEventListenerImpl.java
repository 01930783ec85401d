/*
 * Forwards team role renames and membership changes to UserIndexWriteService so the user index
 * reflects them. Each handler passes event data through unchanged. The listener is registered with
 * the platform EventPublisher after Spring setup and unregistered on destroy.
 */
package com.pridedor.team.indexing.listeners;

import com.atlassian.event.api.EventListener;
import com.pridedor.platform.api.event.EventPublisher;
import com.pridedor.team.api.event.MembershipUpdateEvent;
import com.pridedor.team.api.event.TeamRoleUpdateNameEvent;
import com.pridedor.team.indexing.UserIndexWriteService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamMembershipEventListenerImpl implements TeamMembershipEventListener {

    private EventPublisher eventPublisher;
    private final UserIndexWriteService userIndexWriteService;

    @Autowired
    public TeamMembershipEventListenerImpl(EventPublisher eventPublisher, UserIndexWriteService userIndexWriteService) {
        this.eventPublisher = eventPublisher;
        this.userIndexWriteService = userIndexWriteService;
    }

    @EventListener
    @Override
    public void onTeamRoleUpdateNameEvent(final TeamRoleUpdateNameEvent event) {
        // Arguments go new name first, old name second; the order must match what
        // updateIndexOnTeamRoleNameChange expects.
        userIndexWriteService.updateIndexOnTeamRoleNameChange(event.getNewName(), event.getOldName());
    }

    @EventListener
    @Override
    public void onMembershipUpdateEvent(final MembershipUpdateEvent event) {
        // The membership document map is handed over as is, with no filtering here.
        userIndexWriteService.updateIndexOnMembershipChange(event.getMembershipDocMap());
    }


    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }

    @Override
    public void afterPropertiesSet() {
        eventPublisher.register(this);
    }
}
