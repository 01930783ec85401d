// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.security;

public final class Permissions {
    public static final int ADMINISTER = 0;
    public static final int USER_PICKER = 27;

    private Permissions() {
    }

    /**
     * The key of the global permission with this id, as the host's data names it.
     */
    public static String getShortName(int id) {
        switch (id) {
            case ADMINISTER:
                return "ADMINISTER";
            case USER_PICKER:
                return "USER_PICKER";
            default:
                throw new IllegalArgumentException("No global permission " + id);
        }
    }
}
