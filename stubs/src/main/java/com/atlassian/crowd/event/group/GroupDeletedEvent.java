// Stand-in for the host's directory events (Jira is not available here): a group was deleted.
package com.atlassian.crowd.event.group;

public class GroupDeletedEvent {
    private final String groupName;

    public GroupDeletedEvent(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
