/*
 * Declares the callback run when a team is created, with Spring lifecycle hooks for attaching it
 * to an event publisher.
 */
package com.pridedor.team.indexing.listeners;

import com.atlassian.event.api.EventListener;
import com.pridedor.team.api.event.TeamCreatedEvent;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public interface TeamCreatedEventListener extends InitializingBean, DisposableBean {
    @EventListener
    void onTeamCreatedEvent(TeamCreatedEvent event);
}
