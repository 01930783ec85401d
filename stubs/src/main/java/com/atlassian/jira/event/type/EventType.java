// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.event.type;

public final class EventType {
    public static final Long ISSUE_UPDATED_ID = 2L;

    private EventType() {
    }
}
