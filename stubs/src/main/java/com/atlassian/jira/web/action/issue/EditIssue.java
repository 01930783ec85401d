// Stand-in for the host's edit issue page (Jira is not available here): a form with each custom
// field rendered by its type's edit template; the form's input is saved as the host's issue
// editing does.
package com.atlassian.jira.web.action.issue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.ErrorCollection;
import com.opensymphony.util.TextUtils;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

@Path("")
@Produces(MediaType.TEXT_HTML)
public class EditIssue {
    private final IssueManager issueManager;
    private final CustomFieldManager customFieldManager;
    private final FieldLayoutManager fieldLayoutManager;
    private final IssueService issueService;
    private final PermissionManager permissionManager;
    private final JiraAuthenticationContext authenticationContext;

    public EditIssue(IssueManager issueManager, CustomFieldManager customFieldManager, FieldLayoutManager fieldLayoutManager, IssueService issueService,
                     PermissionManager permissionManager, JiraAuthenticationContext authenticationContext) {
        this.issueManager = issueManager;
        this.customFieldManager = customFieldManager;
        this.fieldLayoutManager = fieldLayoutManager;
        this.issueService = issueService;
        this.permissionManager = permissionManager;
        this.authenticationContext = authenticationContext;
    }

    @GET
    public Response form(@QueryParam("key") String key) {
        MutableIssue issue = find(key);
        return issue == null ? notFound() : Response.ok(page(issue, null)).build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response save(MultivaluedMap<String, String> form) {
        MutableIssue issue = find(form.getFirst("key"));
        if (issue == null) {
            return notFound();
        }
        Map<String, List<String>> input = new LinkedHashMap<>();
        form.forEach((name, values) -> {
            if (name.startsWith("customfield_")) {
                input.put(name, values.stream().filter(value -> !value.isEmpty()).toList());
            }
        });
        ErrorCollection errors = issueService.update(authenticationContext.getLoggedInUser(), issue, input);
        if (errors.hasAnyErrors()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(page(issue, errors)).build();
        }
        return Response.seeOther(URI.create("/browse/" + issue.getKey())).build();
    }

    private String page(MutableIssue issue, ErrorCollection errors) {
        FieldLayout layout = fieldLayoutManager.getFieldLayout(issue);
        StringBuilder html = new StringBuilder("<html><body><h1>Edit ").append(TextUtils.htmlEncode(issue.getKey())).append("</h1>\n");
        if (errors != null) {
            errors.getErrorMessages().forEach(message -> html.append("<p class=\"error\">").append(TextUtils.htmlEncode(message)).append("</p>\n"));
            errors.getErrors().values().forEach(message -> html.append("<p class=\"error\">").append(TextUtils.htmlEncode(message)).append("</p>\n"));
        }
        // The host's edit form also posts an XSRF token, which this stub's form neither sends nor
        // checks.
        html.append("<form method=\"post\" action=\"/secure/EditIssue.jspa\"><input type=\"hidden\" name=\"key\" value=\"")
                .append(TextUtils.htmlEncode(issue.getKey())).append("\">\n");
        // The host renders the system fields and only the custom fields of the issue's edit screen
        // that are in context for its project and issue type. This stub renders every custom field
        // and no system field.
        for (CustomField field : customFieldManager.getCustomFieldObjects()) {
            html.append("<label for=\"").append(field.getId()).append("\">").append(TextUtils.htmlEncode(field.getName())).append("</label>\n")
                    .append(field.getCustomFieldType().getDescriptor().getEditHtml(field, issue.getCustomFieldValue(field), issue,
                            layout.getFieldLayoutItem(field.getId())).trim()).append("\n");
        }
        return html.append("<input type=\"submit\" value=\"Update\"></form></body></html>\n").toString();
    }

    /**
     * The host's edit page also requires the Edit Issues permission. This stub checks only Browse
     * Projects, so anyone who can see the issue can open the form and save it.
     */
    private MutableIssue find(String key) {
        MutableIssue issue = key == null ? null : issueManager.getIssueObject(key);
        return issue != null && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue.getProjectObject(),
                authenticationContext.getLoggedInUser()) ? issue : null;
    }

    private static Response notFound() {
        return Response.status(Response.Status.NOT_FOUND).entity("<html><body><p>Issue does not exist.</p></body></html>").build();
    }
}
