// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.crowd.embedded.api;

public interface User {
    String getName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
