/*
 * Exposes the team custom field over REST: reading its definition, renaming it, switching it
 * between required and optional for one field configuration, setting or clearing the team on one
 * or many issues, and listing the keys of issues that carry a given team. Every handler resolves
 * the field through teamCustomFieldService.getTeamCf() and stops if that lookup fails. Rename and
 * required/optional first check the caller's global ADMINISTER permission. Input problems are
 * gathered in a SimpleErrorCollection and returned together as VALIDATION_FAILED before any issue
 * is loaded, while failed service calls are turned into responses by RestUtil.createErrorResponse.
 */
package com.pridedor.team.rest.v2;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;
import com.pridedor.core.fields.api.TempoFieldLayoutManager;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.service.RestUtil;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamCustomFieldService;
import com.pridedor.team.api.TeamService;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Path("field")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
public class TeamCustomFieldResource
{
    // Collaborators arrive through the constructor and are held final; the resource keeps no
    // per-request state of its own.
    private final CustomFieldManager customFieldManager;
    private final IssueManager issueManager;
    private final TeamCustomFieldService teamCustomFieldService;
    private final TeamService teamService;
    private final TempoFieldLayoutManager tempoFieldLayoutManager;
    private final I18nResources i18nResources;
    private final TempoPermissionManager tempoPermissionManager;
    private final UserAuthenticationContext authContext;

    public TeamCustomFieldResource(
            final CustomFieldManager customFieldManager,
            final IssueManager issueManager,
            final TeamCustomFieldService teamCustomFieldService,
            final TempoFieldLayoutManager tempoFieldLayoutManager,
            final TeamService teamService,
            final I18nResources i18nResources,
            final TempoPermissionManager tempoPermissionManager,
            final UserAuthenticationContext authContext)
    {
        this.customFieldManager = customFieldManager;
        this.issueManager = issueManager;
        this.teamCustomFieldService = teamCustomFieldService;
        this.teamService = teamService;
        this.tempoFieldLayoutManager = tempoFieldLayoutManager;
        this.i18nResources = i18nResources;
        this.tempoPermissionManager = tempoPermissionManager;
        this.authContext = authContext;
    }

    // Wraps the resolved field in a CustomFieldBean; when the field cannot be resolved, the
    // service outcome is passed to RestUtil unchanged, so its own errors shape the response.
    @GET
    public Response getTeamCF()
    {
        ServiceOutcome<CustomField> teamCfResult = teamCustomFieldService.getTeamCf();
        if (!teamCfResult.isValid())
            return RestUtil.createErrorResponse(teamCfResult);
        return Response.ok(new CustomFieldBean(teamCfResult.getReturnedValue())).build();
    }

    // The permission check runs before the name check, so a non-admin gets FORBIDDEN even when the
    // name is blank; StringUtils.isBlank rejects null, "" and whitespace such as "   " with an
    // error keyed "fieldName".
    @POST
    public Response changeFieldName(@QueryParam("fieldName") String fieldName)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        if (!tempoPermissionManager.hasUserGlobalPermission(GlobalPermissionKey.ADMINISTER.getKey(), authContext.getAuthenticatedUser()))
        {
            errors.addErrorMessage(i18nResources.getText("tempo-teams.error.permission.jira.admin"), ErrorCollection.Reason.FORBIDDEN);
            return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.FORBIDDEN);
        }
        if (StringUtils.isBlank(fieldName))
        {
            errors.addError("fieldName", i18nResources.getText("tempo-teams.admin.cf.error.blank.name"), ErrorCollection.Reason.VALIDATION_FAILED);
            return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.VALIDATION_FAILED);
        }
        ServiceOutcome<CustomField> teamCfOutcome = teamCustomFieldService.getTeamCf();
        if (!teamCfOutcome.isValid())
        {
            // A failed field lookup is reported here as VALIDATION_FAILED, whatever reason the
            // service gave.
            return RestUtil.createErrorResponse(teamCfOutcome.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
        }
        CustomField teamCf = teamCfOutcome.getReturnedValue();
        // Only the name changes: the current description and searcher are read from the field and
        // passed back, so they keep their values.
        customFieldManager.updateCustomField(teamCf.getIdAsLong(), fieldName, teamCf.getDescription(), teamCf.getCustomFieldSearcher());
        // Refreshing the manager after the update makes later reads of the field see the new name.
        customFieldManager.refresh();
        return Response.ok().build();
    }

    // The value is read with Boolean.parseBoolean, so only "true" in any letter case makes the
    // field required in configuration fieldConfigId; any other text, such as "yes" or "1", makes
    // it optional.
    @PUT
    @Path ("fieldconfig/{id}/{value}")
    public Response setFieldConfigRequiredOrOptional(@PathParam("id") Long fieldConfigId, @PathParam("value") String value)
    {
        ErrorCollection errors = new SimpleErrorCollection();
        if (!tempoPermissionManager.hasUserGlobalPermission(GlobalPermissionKey.ADMINISTER.getKey(), authContext.getAuthenticatedUser()))
        {
            errors.addErrorMessage(i18nResources.getText("tempo-teams.error.permission.jira.admin"), ErrorCollection.Reason.FORBIDDEN);
            return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.FORBIDDEN);
        }
        ServiceOutcome<CustomField> teamCf = teamCustomFieldService.getTeamCf();
        if (!teamCf.isValid())
            return RestUtil.createErrorResponse(teamCf);

        if (Boolean.parseBoolean(value))
            tempoFieldLayoutManager.makeRequired(teamCf.get(), fieldConfigId);
        else
            tempoFieldLayoutManager.makeOptional(teamCf.get(), fieldConfigId);
        return Response.ok().build();
    }

    /**
     * Set the Tempo Team custom field value
     */
    @PUT
    @Path("/{issueKey}")
    public Response updateTeamCFValue(@PathParam("issueKey") String issueKey, @QueryParam("teamId") int teamId)
    {
        // All three checks run before any return, so the caller gets every problem at once; an
        // unknown team id with a blank key yields two errors, the key error being filed under
        // "epic".
        ErrorCollection errors = new SimpleErrorCollection();

        ServiceOutcome<Team> teamResult = teamService.getTeam(teamId);
        if (!teamResult.isValid())
            errors.addError("team", i18nResources.getText("tempo-teams.team.not.found"));
        if (StringUtils.isBlank(issueKey))
            errors.addError("epic", i18nResources.getText("tempo-teams.error.issue.key.empty"));
        if (!teamCustomFieldService.getTeamCf().isValid())
            errors.addError("team-customfield", i18nResources.getText("tempo-teams.admin.cf.error.not.found"));

        if (errors.hasAnyErrors())
            return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.VALIDATION_FAILED);

        // The issue is looked up only after validation passes, so a blank key never reaches the
        // issue manager; an unknown key answers NOT_FOUND rather than VALIDATION_FAILED.
        MutableIssue issueObject = issueManager.getIssueObject(issueKey);
        if (issueObject == null)
        {
            errors.addError("issue", i18nResources.getText("tempo-teams.error.issue.not.found"));
            return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.NOT_FOUND);
        }

        // Any failure from the service's update is reported as SERVER_ERROR, whatever its own
        // reason.
        ServiceOutcome<Boolean> updateTeamCFValueOutcome = teamCustomFieldService.updateTeamCFValue(issueObject, teamId);
        if (!updateTeamCFValueOutcome.isValid())
        {
            return RestUtil.createErrorResponse(updateTeamCFValueOutcome.getErrorCollection(), ErrorCollection.Reason.SERVER_ERROR);
        }

        return Response.ok().build();
    }

    /**
     * Set the Tempo Team custom field value for multiple issues
     */
    @POST
    @Path("/{teamId}")
    public Response updateTeamCFValue(@PathParam("teamId") int teamId, List<Long> issueIds)
    {
        // The request body is a JSON list of issue ids; a null or empty list is rejected under the
        // "team" key, the same key used for an unknown team, and both checks still run before
        // returning.
        ErrorCollection errors = new SimpleErrorCollection();

        if (issueIds == null || issueIds.isEmpty())
            errors.addError("team", i18nResources.getText("tempo-teams.error.issues.empty"));

        ServiceOutcome<Team> teamResult = teamService.getTeam(teamId);
        if (!teamResult.isValid())
            errors.addError("team", i18nResources.getText("tempo-teams.team.not.found"));
        if (!teamCustomFieldService.getTeamCf().isValid())
            errors.addError("team-customfield", i18nResources.getText("tempo-teams.admin.cf.error.not.found"));

        if (errors.hasAnyErrors())
            return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.VALIDATION_FAILED);

        // Copying the looked-up issues into a HashSet collapses entries that are equal, so the
        // service receives each issue at most once.
        final Set<Issue> issues = Sets.newHashSet(issueManager.getIssueObjects(issueIds));

        // Unlike the single-issue update, there is no not-found check per id here; the set handed
        // to the service holds whatever getIssueObjects returned.
        ServiceOutcome<Boolean> updateTeamOutcome = teamCustomFieldService.updateTeamCFValues(issues, teamId);
        if (!updateTeamOutcome.isValid())
        {
            return RestUtil.createErrorResponse(updateTeamOutcome.getErrorCollection(), ErrorCollection.Reason.SERVER_ERROR);
        }
        return Response.ok().build();
    }

    @DELETE
    @Path("/{issueKey}")
    public Response removeTeamCFValue(@PathParam("issueKey") String issueKey)
    {
        // Follows the single-issue update but needs no team: validation gathers a blank key and a
        // missing field, then an unknown issue gives NOT_FOUND before clearTeamCFValue runs.
        ErrorCollection errors = new SimpleErrorCollection();
        
        if (StringUtils.isBlank(issueKey))
            errors.addError("epic", i18nResources.getText("tempo-teams.error.issue.key.empty"));
        if (!teamCustomFieldService.getTeamCf().isValid())
            errors.addError("team-customfield", i18nResources.getText("tempo-teams.admin.cf.error.not.found"));
        
        if (errors.hasAnyErrors())
            return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.VALIDATION_FAILED);

        MutableIssue issueObject = issueManager.getIssueObject(issueKey);
        if (issueObject == null)
        {
            errors.addError("issue", i18nResources.getText("tempo-teams.error.issue.not.found"));
            return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.NOT_FOUND);
        }

        ServiceOutcome<Boolean> updateTeamCFValueOutcome = teamCustomFieldService.clearTeamCFValue(issueObject);
        if (!updateTeamCFValueOutcome.isValid())
        {
            return RestUtil.createErrorResponse(updateTeamCFValueOutcome.getErrorCollection(), ErrorCollection.Reason.SERVER_ERROR);
        }

        return Response.ok().build();
    }

    @GET
    @Path("/{teamId}/issues")
    public Response getTeamCFIssues(@PathParam("teamId") int teamId)
    {
        // The team id is not checked here; any problem is left to the service and reported as
        // SERVER_ERROR.
        ServiceOutcome<Collection<Issue>> issuesResult = teamCustomFieldService.getTeamCFIssues(teamId);
        if (!issuesResult.isValid())
            return RestUtil.createErrorResponse(issuesResult.getErrorCollection(), ErrorCollection.Reason.SERVER_ERROR);
        // Collections2.transform returns a lazy view, so each issue is mapped to its key only as
        // the response body is written, and the client receives a list of keys rather than issue
        // objects.
        return Response.ok(Collections2.transform(issuesResult.getReturnedValue(), ISSUE_TO_ISSUEKEY)).build();
    }

    // Maps an issue to its key for the issue listing above; it is an instance field, created once
    // per resource object.
    private final Function<Issue, String> ISSUE_TO_ISSUEKEY = new Function<Issue, String>()
    {
        @Override
        public String apply(final Issue issue)
        {
            return issue.getKey();
        }
    };
}
