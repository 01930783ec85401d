// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.permission;

public final class GlobalPermissionKey {
    public static final GlobalPermissionKey ADMINISTER = new GlobalPermissionKey("ADMINISTER");
    public static final GlobalPermissionKey SYSTEM_ADMIN = new GlobalPermissionKey("SYSTEM_ADMIN");

    private final String key;

    private GlobalPermissionKey(String key) {
        this.key = key;
    }

    public static GlobalPermissionKey of(String key) {
        return new GlobalPermissionKey(key);
    }

    public String getKey() {
        return key;
    }

    public boolean equals(Object o) {
        return o instanceof GlobalPermissionKey && key.equals(((GlobalPermissionKey) o).key);
    }

    public int hashCode() {
        return key.hashCode();
    }
}
