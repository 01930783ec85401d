/*
 * Resolves program arguments to the projects linked to their teams. The base class lookup gives
 * each argument's teams, and every link of every such team is gathered into one list. Only
 * project-type links whose project the authenticated user can fetch become query literals carrying
 * the link's scope. Invalid outcomes are skipped, so an unknown program or a team without links
 * adds nothing.
 */
package com.pridedor.team.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.google.common.collect.Lists;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.jira.user.JiraUserUtils;
import com.pridedor.team.api.ProgramService;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.link.TeamLink;
import com.pridedor.team.api.link.TeamLinkService;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

public class ProgramProjectsJqlFunction extends AbstractProgramJqlFunction {

    private final TeamLinkService teamLinkService;
    private final ProjectService projectService;
    private final UserAuthenticationContext auth;

    public ProgramProjectsJqlFunction(ProgramService programService, ProjectService projectService, TeamLinkService teamLinkService, UserAuthenticationContext auth) {
        super(programService);
        this.teamLinkService = teamLinkService;
        this.projectService = projectService;
        this.auth = auth;
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        final List<QueryLiteral> literals = Lists.newArrayList();

        // Links from all arguments are merged without de-duplication, so a project reached through
        // two teams yields two identical literals.
        final List<TeamLink> teamLinks = Lists.newArrayList();
        for (String arg : operand.getArgs()) {
            ServiceOutcome<Collection<Team>> outcome = getProgramTeamsServiceOutcome(arg);
            if (outcome.isValid()) {
                Collection<Team> teams = outcome.getReturnedValue();

                for (Team team : teams) {
                    ServiceOutcome<Collection<TeamLink>> teamLinksOutcome = teamLinkService.getLinks(team.getId());
                    if (teamLinksOutcome.isValid()) {
                        Collection<TeamLink> returnedLinks = teamLinksOutcome.getReturnedValue();
                        // merge into one collection of team links
                        teamLinks.addAll(returnedLinks);
                    }
                }

            }
        }

        for (TeamLink link : teamLinks) {
            // only use team links of type project
            if (TeamLink.Type.project.equals(link.getScopeType())) {
                // The project is looked up as the authenticated user. An invalid result drops the
                // link, so projects this lookup does not return for that user stay out of the
                // search.
                ProjectService.GetProjectResult result = projectService.getProjectById(JiraUserUtils.toApplicationUser(auth.getAuthenticatedUser()), link.getScope());
                if (result.isValid()) {
                    // The literal holds the link's scope as given; the project id is only used
                    // above to confirm the project can be fetched.
                    literals.add(new QueryLiteral(operand, link.getScope()));
                }
            }
        }

        return literals;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        // Declaring the values as projects lets the function sit in project clauses.
        return JiraDataTypes.PROJECT;
    }


}
