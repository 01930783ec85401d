package com.pridedor.platform.jira.event;

import com.pridedor.platform.api.event.EventPublisher;

import org.springframework.stereotype.Component;

/**
 * The plug-in's events go through the host's event publisher, so listeners registered on either
 * publisher get both the plug-in's and the host's events.
 */
@Component
public class JiraEventPublisher implements EventPublisher {
    private final com.atlassian.event.api.EventPublisher eventPublisher;

    public JiraEventPublisher(com.atlassian.event.api.EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    @Override
    public void publish(Object event) {
        eventPublisher.publish(event);
    }

    @Override
    public void register(Object listener) {
        eventPublisher.register(listener);
    }

    @Override
    public void unregister(Object listener) {
        eventPublisher.unregister(listener);
    }
}
