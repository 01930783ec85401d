/*
 * Public REST resource under "teamlinks" that returns a single team link as a TeamLinkBean and
 * lists the versions of projects linked to a team. For versions it loads the team's links, keeps
 * those with project scope, loads each project, keeps the ones the current user may browse and
 * flattens their versions into VersionBean objects. A failed lookup at any step ends the request
 * with that outcome's errors.
 */
package com.pridedor.team.rest.v2;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.permission.ProjectPermissions;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.platform.api.project.ExpandedTempoProject;
import com.pridedor.platform.api.project.ProjectRepository;
import com.pridedor.platform.api.project.TempoProjectVersion;
import com.pridedor.platform.api.service.RestUtil;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.team.api.link.TeamLink;
import com.pridedor.team.api.link.TeamLinkService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.springframework.beans.factory.annotation.Autowired;

@Path ("teamlinks")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@PublicApi
public class TeamLinkResource
{
    // Supplies the current user for the browse-permission check on each linked project.
    private final UserAuthenticationContext auth;
    private final TempoPermissionManager tempoPermissionManager;

    private final TeamLinkService teamLinkService;

    private final ProjectRepository projectRepository;

    @Autowired
    public TeamLinkResource(
        final UserAuthenticationContext auth,
        final TempoPermissionManager tempoPermissionManager,
        final TeamLinkService teamLinkService,
        final ProjectRepository projectRepository
    ) {
        this.auth = auth;
        this.tempoPermissionManager = tempoPermissionManager;
        this.teamLinkService = teamLinkService;
        this.projectRepository = projectRepository;
    }

    
    @GET
    @Path("/link/{linkId}")
    public Response getTeamLink(
        @PathParam("linkId") final int linkId
    ) {
        // A valid outcome is converted with TEAM_LINK_TO_BEAN; otherwise the outcome's own errors
        // form the response.
        final ServiceOutcome<TeamLink> getResult = teamLinkService.getLink(linkId);
        if (getResult.isValid())
            return Response.ok(TEAM_LINK_TO_BEAN.apply(getResult.getReturnedValue())).build();
        return RestUtil.createErrorResponse(getResult);
    }

    @GET
    @Path("/team/{teamId}/versions")
    public Response getVersionsInTeam(@PathParam("teamId") final int teamId)
    {
        final ServiceOutcome<Collection<TeamLink>> linksOutcome = teamLinkService.getLinks(teamId);
        if (!linksOutcome.isValid())
            return RestUtil.createErrorResponse(linksOutcome);

        final List<ExpandedTempoProject> projects = new ArrayList<ExpandedTempoProject>();

        for (final TeamLink teamLink : linksOutcome.getReturnedValue())
        {
            // Links of any other scope type are skipped, so they contribute no versions.
            if (TeamLink.Type.project.equals(teamLink.getScopeType()))
            {
                final ServiceOutcome<ExpandedTempoProject> projectOutcome = projectRepository.getExpandedProject(teamLink.getScope());
                // One project that cannot be loaded fails the whole request instead of being
                // skipped.
                if (!projectOutcome.isValid())
                    return RestUtil.createErrorResponse(projectOutcome);

                final ExpandedTempoProject project = projectOutcome.getReturnedValue();

                // Projects the user may not browse are left out without an error, so the response
                // can be an empty list with an OK status.
                if (tempoPermissionManager.hasUserProjectPermission(ProjectPermissions.BROWSE_PROJECTS.permissionKey(), project, auth.getAuthenticatedUser()))
                {
                    projects.add(project);
                }
            }
        }
        final ServiceOutcome<Collection<VersionBean>> versions = getVersionsForProjects(projects);
        if (!versions.isValid())
        {
            return RestUtil.createErrorResponse(versions);
        }
        return Response.ok(versions.getReturnedValue()).build();
    }

    // Always returns a valid outcome; versions are listed project by project in the order of the
    // list, each project's versions in the order getVersions gives them. Two projects with 2 and 3
    // versions yield 5 beans, and an empty project list yields an empty collection.
    private ServiceOutcome<Collection<VersionBean>> getVersionsForProjects(final List<ExpandedTempoProject> projects)
    {
        Collection<VersionBean> versionResult = Lists.newArrayList();

        for (final ExpandedTempoProject project : projects)
        {

            for (final TempoProjectVersion version : project.getVersions())
            {
                versionResult.add(new VersionBean(version, project));
            }

        }
        return ServiceOutcomeImpl.ok(versionResult);
    }
	// Converts a service TeamLink into the REST bean; used by getTeamLink.
	protected final Function<TeamLink, TeamLinkBean> TEAM_LINK_TO_BEAN = new Function<TeamLink, TeamLinkBean>()
	{
			@Override
			public TeamLinkBean apply(final TeamLink teamLink)
	{
		return new TeamLinkBean(teamLink);
		}
	};

}
