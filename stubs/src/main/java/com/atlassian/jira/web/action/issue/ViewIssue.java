// Stand-in for the host's issue view page (Jira is not available here): the issue and each custom
// field that has a value on it, rendered with the field type's view template and parameters.
package com.atlassian.jira.web.action.issue;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.opensymphony.util.TextUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("{key}")
@Produces(MediaType.TEXT_HTML)
public class ViewIssue {
    private final IssueManager issueManager;
    private final CustomFieldManager customFieldManager;
    private final FieldLayoutManager fieldLayoutManager;
    private final PermissionManager permissionManager;
    private final JiraAuthenticationContext authenticationContext;

    public ViewIssue(IssueManager issueManager, CustomFieldManager customFieldManager, FieldLayoutManager fieldLayoutManager,
                     PermissionManager permissionManager, JiraAuthenticationContext authenticationContext) {
        this.issueManager = issueManager;
        this.customFieldManager = customFieldManager;
        this.fieldLayoutManager = fieldLayoutManager;
        this.permissionManager = permissionManager;
        this.authenticationContext = authenticationContext;
    }

    @GET
    public Response view(@PathParam("key") String key) {
        Issue issue = issueManager.getIssueObject(key);
        if (issue == null || !permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue.getProjectObject(), authenticationContext.getLoggedInUser())) {
            return Response.status(Response.Status.NOT_FOUND).entity("<html><body><p>Issue does not exist.</p></body></html>").build();
        }
        FieldLayout layout = fieldLayoutManager.getFieldLayout(issue);
        StringBuilder html = new StringBuilder("<html><body><h1>").append(TextUtils.htmlEncode(issue.getKey() + " " + issue.getSummary())).append("</h1>\n");
        if (issue.getParentObject() != null) {
            html.append("<p>Sub-task of ").append(TextUtils.htmlEncode(issue.getParentObject().getKey())).append("</p>\n");
        }
        html.append("<dl>\n");
        // The host shows only custom fields that are in context for the issue and not hidden in
        // its field layout. This stub shows every custom field that has a value.
        for (CustomField field : customFieldManager.getCustomFieldObjects()) {
            Object value = issue.getCustomFieldValue(field);
            if (value != null) {
                html.append("<dt>").append(TextUtils.htmlEncode(field.getName())).append("</dt><dd id=\"").append(field.getId()).append("-val\">")
                        .append(field.getCustomFieldType().getDescriptor().getViewHtml(field, value, issue, layout.getFieldLayoutItem(field.getId()))
                                .trim()).append("</dd>\n");
            }
        }
        // The host shows the Edit link only to users with the Edit Issues permission. This stub
        // always shows it.
        return Response.ok(html.append("</dl>\n<p><a href=\"/secure/EditIssue.jspa?key=").append(TextUtils.htmlEncode(issue.getKey()))
                .append("\">Edit</a></p></body></html>\n").toString()).build();
    }
}
