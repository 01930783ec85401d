// Stand-in for the host's project service (Jira is not available here): a project by id for a
// user, with an error when there is none or the user may not browse it.
package com.atlassian.jira.bc.project;

import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

public class ProjectService {
    private final ProjectManager projectManager;
    private final PermissionManager permissionManager;

    public ProjectService(ProjectManager projectManager, PermissionManager permissionManager) {
        this.projectManager = projectManager;
        this.permissionManager = permissionManager;
    }

    public GetProjectResult getProjectById(ApplicationUser user, Long id) {
        Project project = projectManager.getProjectObj(id);
        ErrorCollection errors = new SimpleErrorCollection();
        if (project == null) {
            errors.addErrorMessage("No project with id " + id, ErrorCollection.Reason.NOT_FOUND);
        } else if (!permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)) {
            errors.addErrorMessage("You may not browse project " + id, ErrorCollection.Reason.FORBIDDEN);
            project = null;
        }
        return new GetProjectResult(errors, project);
    }

    public static class GetProjectResult {
        private final ErrorCollection errorCollection;
        private final Project project;

        GetProjectResult(ErrorCollection errorCollection, Project project) {
            this.errorCollection = errorCollection;
            this.project = project;
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public Project getProject() {
            return project;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }
    }
}
