// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.permission;

public final class ProjectPermissionKey {
    private final String key;

    public ProjectPermissionKey(String key) {
        this.key = key;
    }

    public String permissionKey() {
        return key;
    }
}
