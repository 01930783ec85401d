package com.pridedor.platform.api.project;

import com.atlassian.jira.bc.ServiceOutcome;

/**
 * The host's projects.
 */
public interface ProjectRepository {
    /**
     * The project with its versions; not found when there is no project with the id.
     */
    ServiceOutcome<ExpandedTempoProject> getExpandedProject(long projectId);
}
