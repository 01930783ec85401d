// Stand-in for the host's directory events (Jira is not available here): the entity (a user, by
// name) was removed from a group; only the members the plug-in calls.
package com.atlassian.crowd.event.group;

public class GroupMembershipDeletedEvent {
    private final String entityName;

    public GroupMembershipDeletedEvent(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }
}
