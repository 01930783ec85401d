/*
 * Loads a project by id from the project manager and, if found, pairs it with the version
 * manager's versions into an ExpandedTempoProject wrapped in a ServiceOutcome.
 */
package com.pridedor.platform.jira.project;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.util.ErrorCollection;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.project.ExpandedTempoProject;
import com.pridedor.platform.api.project.ProjectRepository;

import org.springframework.stereotype.Component;

/**
 * Projects and their versions from the host's project and version managers.
 */
@Component
public class JiraProjectRepository implements ProjectRepository {
    private final ProjectManager projectManager;
    private final VersionManager versionManager;
    private final I18nResources i18nResources;

    public JiraProjectRepository(ProjectManager projectManager, VersionManager versionManager, I18nResources i18nResources) {
        this.projectManager = projectManager;
        this.versionManager = versionManager;
        this.i18nResources = i18nResources;
    }

    @Override
    public ServiceOutcome<ExpandedTempoProject> getExpandedProject(long projectId) {
        Project project = projectManager.getProjectObj(projectId);
        // An unknown id yields an error outcome rather than null: a translated message with the id
        // as argument and reason NOT_FOUND, which RestUtil.statusOf maps to 404.
        if (project == null) {
            return ServiceOutcomeImpl.error(i18nResources.getText("tempo-teams.error.project.not.found", projectId), ErrorCollection.Reason.NOT_FOUND);
        }
        // Versions are read only after the project is known to exist, and the conversion wraps
        // each version without copying its fields.
        return ServiceOutcomeImpl.ok(JiraProjectUtils.toExpandedTempoProject(project, versionManager.getVersions(projectId)));
    }
}
