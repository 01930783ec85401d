// Stand-in for the host's REST `field` resource (Jira is not available here): lists the custom
// fields and, for an administrator, creates one of a custom field type (and searcher) by complete
// key: {"name", "description", "type", "searcherKey"}, global as the host's REST makes it.
package com.atlassian.jira.rest.v2.issue;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("field")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class FieldResource {
    private final CustomFieldManager customFieldManager;
    private final GlobalPermissionManager globalPermissionManager;
    private final JiraAuthenticationContext authenticationContext;

    public FieldResource(CustomFieldManager customFieldManager, GlobalPermissionManager globalPermissionManager, JiraAuthenticationContext authenticationContext) {
        this.customFieldManager = customFieldManager;
        this.globalPermissionManager = globalPermissionManager;
        this.authenticationContext = authenticationContext;
    }

    @GET
    public List<Map<String, Object>> getFields() {
        // Only custom fields are listed, whereas the host's GET also returns its system fields.
        return customFieldManager.getCustomFieldObjects().stream().map(FieldResource::bean).collect(Collectors.toList());
    }

    @POST
    public Response createCustomField(Map<String, String> input) {
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, authenticationContext.getLoggedInUser())) {
            return errors(Response.Status.FORBIDDEN, "Only Jira administrators can create custom fields.");
        }
        String name = input.get("name");
        CustomFieldType<?, ?> type = customFieldManager.getCustomFieldType(input.get("type"));
        String searcherKey = input.get("searcherKey");
        CustomFieldSearcher searcher = customFieldManager.getCustomFieldSearcher(searcherKey);
        if (name == null || name.isBlank()) {
            return errors(Response.Status.BAD_REQUEST, "You must specify a field name.");
        }
        if (type == null) {
            return errors(Response.Status.BAD_REQUEST, "Custom field type '" + input.get("type") + "' does not exist.");
        }
        if (searcherKey != null && (searcher == null || !searcher.getDescriptor().getValidCustomFieldKeys().contains(type.getKey()))) {
            return errors(Response.Status.BAD_REQUEST, "Searcher '" + searcherKey + "' is not valid for the type '" + type.getKey() + "'.");
        }
        CustomField field = customFieldManager.createCustomField(name, input.get("description"), type, searcher,
                List.of(GlobalIssueContext.getInstance()), List.of());
        return Response.status(Response.Status.CREATED).entity(bean(field)).build();
    }

    /**
     * The bean holds only id, name, custom and schema, whereas the host's bean also carries keys
     * such as clauseNames, navigable, orderable and searchable.
     */
    private static Map<String, Object> bean(CustomField field) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("id", field.getId());
        bean.put("name", field.getName());
        bean.put("custom", true);
        bean.put("schema", Map.of("type", field.getJsonSchema().getType(), "custom", field.getJsonSchema().getCustom(), "customId", field.getIdAsLong()));
        return bean;
    }

    static Response errors(Response.Status status, String message) {
        return Response.status(status).entity(Map.of("errorMessages", List.of(message), "errors", Map.of())).type(MediaType.APPLICATION_JSON).build();
    }
}
