// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;

import java.util.Date;

public interface Version {
    Long getId();

    Project getProject();

    String getName();

    String getDescription();

    Date getStartDate();

    Date getReleaseDate();

    boolean isArchived();

    boolean isReleased();
}
