// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.event.type;

public final class EventDispatchOption {
    private EventDispatchOption() {
    }

    public static final class Factory {
        private Factory() {
        }

        public static EventDispatchOption get(Long eventTypeId) {
            return new EventDispatchOption();
        }
    }
}
