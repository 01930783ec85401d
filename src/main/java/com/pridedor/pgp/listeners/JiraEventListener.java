/*
 * Clears the team permission cache whenever host user, group or plugin events arrive. The bean
 * registers itself with the event publisher once Spring has set its fields, and it unregisters on
 * destroy, so handlers run only between those two calls. Group deletions, membership additions and
 * removals, and plugin events drop the whole cache. User events instead pass the affected user's
 * key to the keyed overload.
 */
package com.pridedor.pgp.listeners;

import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipCreatedEvent;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.jira.event.user.UserEvent;
import com.atlassian.plugin.event.events.PluginEvent;
import com.pridedor.pgp.TeamPermissionResolver;
import com.pridedor.platform.api.event.EventPublisher;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JiraEventListener implements InitializingBean, DisposableBean {
    private final TeamPermissionResolver teamPermissionResolver;
    private final EventPublisher eventPublisher;

    @Autowired
    public JiraEventListener(TeamPermissionResolver teamPermissionResolver, EventPublisher eventPublisher) {
        this.teamPermissionResolver = teamPermissionResolver;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Registering here rather than in the constructor ensures both fields are set before any event
     * can reach a handler.
     */
    @Override
    public void afterPropertiesSet() {
        eventPublisher.register(this);
    }

    @Override
    public void destroy() {
        eventPublisher.unregister(this);
    }

    @EventListener
    public void onGroupDeleted(GroupDeletedEvent groupDeletedEvent) {
        teamPermissionResolver.clearPermissionCache();
    }

    @EventListener
    public void onGroupMembershipDeleted(GroupMembershipDeletedEvent groupMembershipDeletedEvent) {
        teamPermissionResolver.clearPermissionCache();
    }

    @EventListener
    public void onGroupMemberShipCreated(GroupMembershipCreatedEvent groupMembershipCreatedEvent) {
        teamPermissionResolver.clearPermissionCache();
    }

    @EventListener
    public void onUserEvent(UserEvent userEvent) {
        teamPermissionResolver.clearPermissionCache(userEvent.getUser().getKey());
    }

    /**
     * Plugin events of every kind, not only ones from this module, clear the whole cache.
     */
    @EventListener
    public void onPluginEvent(PluginEvent pluginEvent) {
        teamPermissionResolver.clearPermissionCache();
    }
}
