// Stand-in for the host's directory events (Jira is not available here): a user was added to the
// group; only the members the plug-in calls.
package com.atlassian.crowd.event.group;

public class GroupMembershipCreatedEvent {
    private final String groupName;

    public GroupMembershipCreatedEvent(String groupName) {
        this.groupName = groupName;
    }

    public String getGroupName() {
        return groupName;
    }
}
