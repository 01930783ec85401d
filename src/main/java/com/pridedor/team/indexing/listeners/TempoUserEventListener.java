/*
 * Declares callbacks for Crowd user creation, edits and deletion so the team user index can follow
 * each user's life cycle, with Spring lifecycle hooks for event registration.
 */
package com.pridedor.team.indexing.listeners;

import com.atlassian.crowd.event.user.UserCreatedEvent;
import com.atlassian.crowd.event.user.UserDeletedEvent;
import com.atlassian.crowd.event.user.UserEditedEvent;
import com.atlassian.event.api.EventListener;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public interface TempoUserEventListener extends InitializingBean, DisposableBean {
    @EventListener
    void onUserCreatedEvent(UserCreatedEvent userCreatedEvent);

    @EventListener
    void onUserUpdatedEvent(UserEditedEvent userEditedEvent);

    @EventListener
    void onUserDeletedEvent(UserDeletedEvent userDeletedEvent);
}
