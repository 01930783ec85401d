/*
 * Clears the whole team permission cache when teams, team permissions, memberships or permission
 * groups change. Like the host-event listener, it registers with the event publisher once Spring
 * has set its fields and unregisters on destroy. Each of the four handlers ignores its event's
 * contents.
 */
package com.pridedor.pgp.listeners;

import com.atlassian.event.api.EventListener;
import com.pridedor.pgp.TeamPermissionResolver;
import com.pridedor.pgp.event.PermissionGroupChanged;
import com.pridedor.platform.api.event.EventPublisher;
import com.pridedor.team.api.event.MembershipUpdateEvent;
import com.pridedor.team.api.event.TeamCreatedEvent;
import com.pridedor.team.internal.event.TeamPermissionChangeEvent;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamEventListener implements InitializingBean, DisposableBean {
    private final TeamPermissionResolver teamPermissionResolver;
    private final EventPublisher eventPublisher;

    @Autowired
    public TeamEventListener(TeamPermissionResolver teamPermissionResolver, EventPublisher eventPublisher) {
        this.teamPermissionResolver = teamPermissionResolver;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void afterPropertiesSet() {
        eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }

    /**
     * PermissionGroupChanged carries no data, so there is nothing narrower to clear.
     */
    @EventListener
    public void onPermissionChanges(PermissionGroupChanged event) {
        teamPermissionResolver.clearPermissionCache();
    }

    @EventListener
    public void onTeamCreated(TeamCreatedEvent teamCreatedEvent) {
        teamPermissionResolver.clearPermissionCache();
    }

    @EventListener
    public void onTeamPermissionChange(TeamPermissionChangeEvent teamPermissionChangeEvent) {
        teamPermissionResolver.clearPermissionCache();
    }

    /**
     * Team membership updates arrive as MembershipUpdateEvent; the MembershipChangeEvent class in
     * this module is not handled here.
     */
    @EventListener
    public void onMembershipChangeEvent(MembershipUpdateEvent membershipUpdateEvent) {
        teamPermissionResolver.clearPermissionCache();
    }
}
