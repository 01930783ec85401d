// Stand-in for the host's project service (Jira is not available here): a project by id, for a
// user who may browse it.
package com.atlassian.jira.bc.project;

import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

/**
 * A plain class here, built from a project manager and a permission manager, whereas Jira's
 * ProjectService is an interface whose implementation the host supplies.
 */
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
        if (project == null || !permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, project, user)) {
            errors.addErrorMessage("No project could be found with id '" + id + "'.", ErrorCollection.Reason.NOT_FOUND);
            return new GetProjectResult(errors, null);
        }
        return new GetProjectResult(errors, project);
    }

    public static class GetProjectResult implements ServiceResult {
        private final ErrorCollection errors;
        private final Project project;

        public GetProjectResult(ErrorCollection errors, Project project) {
            this.errors = errors;
            this.project = project;
        }

        public boolean isValid() {
            return !errors.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errors;
        }

        public Project getProject() {
            return project;
        }
    }
}
