// Stand-in for the host's directory events (Jira is not available here): the entity (a user, by
// name) was removed from a group; only the members the plug-in calls.
package com.atlassian.crowd.event.group;

public class GroupMembershipDeletedEvent {
    private final String entityName;
    private final String groupName;

    public GroupMembershipDeletedEvent(String entityName, String groupName) {
        this.entityName = entityName;
        this.groupName = groupName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getGroupName() {
        return groupName;
    }
}
