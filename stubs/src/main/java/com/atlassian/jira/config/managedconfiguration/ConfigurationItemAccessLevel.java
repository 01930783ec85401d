// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.config.managedconfiguration;

public enum ConfigurationItemAccessLevel {
    ADMIN, SYS_ADMIN, LOCKED
}
