// Stand-in for the host's REST `issue` resource (Jira is not available here): an issue with its
// custom field values (as their fields give them), and editing custom fields:
// {"fields": {"customfield_10000": "value"}} (a value may be text, a number, a list or null).
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Serves only reading and editing one issue, where Jira's issue resource also creates, deletes and
 * transitions issues; the issue JSON here also lacks Jira's self and expand entries and system
 * fields such as status, beyond summary, project and parent.
 */
@Path("issue")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class IssueResource {
    private final IssueManager issueManager;
    private final CustomFieldManager customFieldManager;
    private final IssueService issueService;
    private final PermissionManager permissionManager;
    private final JiraAuthenticationContext authenticationContext;

    public IssueResource(IssueManager issueManager, CustomFieldManager customFieldManager, IssueService issueService, PermissionManager permissionManager,
                         JiraAuthenticationContext authenticationContext) {
        this.issueManager = issueManager;
        this.customFieldManager = customFieldManager;
        this.issueService = issueService;
        this.permissionManager = permissionManager;
        this.authenticationContext = authenticationContext;
    }

    @GET
    @Path("{issueIdOrKey}")
    public Response getIssue(@PathParam("issueIdOrKey") String issueIdOrKey) {
        MutableIssue issue = find(issueIdOrKey);
        if (issue == null) {
            return FieldResource.errors(Response.Status.NOT_FOUND, "Issue Does Not Exist");
        }
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("summary", issue.getSummary());
        fields.put("project", Map.of("id", issue.getProjectId(), "key", issue.getProjectObject().getKey()));
        if (issue.getParentObject() != null) {
            fields.put("parent", Map.of("id", issue.getParentObject().getId(), "key", issue.getParentObject().getKey()));
        }
        for (CustomField field : customFieldManager.getCustomFieldObjects()) {
            fields.put(field.getId(), issue.getCustomFieldValue(field));
        }
        return Response.ok(Map.of("id", issue.getId().toString(), "key", issue.getKey(), "fields", fields)).build();
    }

    @PUT
    @Path("{issueIdOrKey}")
    public Response editIssue(@PathParam("issueIdOrKey") String issueIdOrKey, Map<String, Map<String, Object>> request) {
        MutableIssue issue = find(issueIdOrKey);
        if (issue == null) {
            return FieldResource.errors(Response.Status.NOT_FOUND, "Issue Does Not Exist");
        }
        Map<String, List<String>> input = new LinkedHashMap<>();
        // Only the fields object of the body is read here; an update object of operations, which
        // Jira also applies, is ignored.
        request.getOrDefault("fields", Map.of()).forEach((fieldId, value) -> {
            List<String> values = new ArrayList<>();
            for (Object one : value instanceof Collection ? (Collection<?>) value : value == null ? List.of() : List.of(value)) {
                // Numbers become whole here: 2.5 is passed on as "2", while Jira's number fields
                // keep the fraction.
                values.add(one instanceof Number ? String.valueOf(((Number) one).longValue()) : String.valueOf(one));
            }
            input.put(fieldId, values);
        });
        ErrorCollection errors = issueService.update(authenticationContext.getLoggedInUser(), issue, input);
        if (errors.hasAnyErrors()) {
            Response.Status status = errors.getReasons().contains(ErrorCollection.Reason.FORBIDDEN) ? Response.Status.FORBIDDEN : Response.Status.BAD_REQUEST;
            return Response.status(status).entity(Map.of("errorMessages", errors.getErrorMessages(), "errors", errors.getErrors())).build();
        }
        return Response.noContent().build();
    }

    /**
     * Null, as for a missing issue, when the user may not browse the issue's project.
     */
    private MutableIssue find(String issueIdOrKey) {
        MutableIssue issue = issueIdOrKey.matches("\\d+") ? issueManager.getIssueObject(Long.valueOf(issueIdOrKey)) : issueManager.getIssueObject(issueIdOrKey);
        Issue visible = issue != null && permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue.getProjectObject(),
                authenticationContext.getLoggedInUser()) ? issue : null;
        return (MutableIssue) visible;
    }
}
