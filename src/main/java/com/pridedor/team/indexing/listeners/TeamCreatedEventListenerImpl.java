/*
 * Sets up permissions for each newly created team by passing its id to PermissionGroupManager; no
 * index is touched here. It uses the platform's own EventPublisher type, registering after Spring
 * initialisation and unregistering on destroy.
 */
package com.pridedor.team.indexing.listeners;

import com.atlassian.event.api.EventListener;
import com.pridedor.pgp.services.PermissionGroupManager;
import com.pridedor.platform.api.event.EventPublisher;
import com.pridedor.team.api.event.TeamCreatedEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamCreatedEventListenerImpl implements TeamCreatedEventListener {


    private final EventPublisher eventPublisher;
    private final PermissionGroupManager permissionGroupManager;

    @Autowired
    public TeamCreatedEventListenerImpl(EventPublisher eventPublisher, PermissionGroupManager permissionGroupManager) {
        this.eventPublisher = eventPublisher;
        this.permissionGroupManager = permissionGroupManager;
    }

    @Override
    @EventListener
    public void onTeamCreatedEvent(final TeamCreatedEvent event) {
        // Only the team id is passed on; any other data carried by the event is not used.
        permissionGroupManager.setPermissionsForNewTeam(event.getTeam().getId());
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
