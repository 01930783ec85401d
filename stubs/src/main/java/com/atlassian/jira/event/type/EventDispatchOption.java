// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.event.type;

public final class EventDispatchOption {
    private final Long eventTypeId;

    private EventDispatchOption(Long eventTypeId) {
        this.eventTypeId = eventTypeId;
    }

    public Long getEventTypeId() {
        return eventTypeId;
    }

    public static final class Factory {
        private Factory() {
        }

        public static EventDispatchOption get(Long eventTypeId) {
            return new EventDispatchOption(eventTypeId);
        }
    }
}
