/*
 * Declares the three Crowd group callbacks that keep the team user index in step with group
 * deletion and membership changes, each marked for the Atlassian event system.
 */
package com.pridedor.team.indexing.listeners;

import com.atlassian.crowd.event.group.GroupDeletedEvent;
import com.atlassian.crowd.event.group.GroupMembershipCreatedEvent;
import com.atlassian.crowd.event.group.GroupMembershipDeletedEvent;
import com.atlassian.event.api.EventListener;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Extending Spring's lifecycle interfaces gives implementations hooks to register and unregister
 * with the publisher.
 */
public interface GroupEventListener extends InitializingBean, DisposableBean {
    @EventListener
    void onGroupDeleted(GroupDeletedEvent groupDeletedEvent);

    @EventListener
    void onGroupMembershipDeleted(GroupMembershipDeletedEvent groupMembershipDeletedEvent);

    @EventListener
    void onGroupMemberShipCreated(GroupMembershipCreatedEvent groupMembershipCreatedEvent);
}
