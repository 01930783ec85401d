package com.pridedor.platform.api.event;

/**
 * Publishes the plug-in's events to the listeners registered on it (methods annotated with the
 * host's EventListener).
 */
public interface EventPublisher {
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
