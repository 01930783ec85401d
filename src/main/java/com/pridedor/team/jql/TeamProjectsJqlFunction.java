/*
 * JQL function that maps team arguments to the projects linked to those teams. Each argument is
 * looked up as a team name first and, when that fails and the argument is all digits, as a team
 * id. Validation adds one error message for each argument that matches neither. getValues repeats
 * the same lookup and collects the scopes of each team's project-type links as literals.
 */
package com.pridedor.team.jql;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.google.common.collect.Lists;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.api.link.TeamLink;
import com.pridedor.team.api.link.TeamLinkService;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class TeamProjectsJqlFunction extends AbstractJqlFunction {

    private final TeamService teamService;
    private final TeamLinkService teamLinkService;

    public TeamProjectsJqlFunction(TeamService teamService, TeamLinkService teamLinkService) {
        this.teamService = teamService;
        this.teamLinkService = teamLinkService;
    }

	public MessageSet validate(User searcher, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
		return validate(operand);
	}

    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser user, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        return validate(operand);
    }

    /**
     * The result depends only on the arguments, so both public overloads give the same messages.
     */
    private MessageSet validate(@Nonnull FunctionOperand operand) {
        MessageSet messages = new MessageSetImpl();
        for (String arg : operand.getArgs()) {
            ServiceOutcome<Team> outcome = teamService.getTeamByName(arg);
            if (!outcome.isValid()) {
                // For "12", when no team is named "12", team 12 is fetched. A numeric string
                // beyond int range becomes 0 through toInt.
                if (!(StringUtils.isNumeric(arg) && teamService.getTeam(NumberUtils.toInt(arg)).isValid())) {
                    messages.addErrorMessage(getI18n().getText("tempo-teams.jql.team.error.search_invalid", arg));
                }
            }
        }
		return messages;
	}

    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        final List<QueryLiteral> literals = Lists.newArrayList();

        for (String arg : operand.getArgs()) {
            ServiceOutcome<Team> teamOutcome = teamService.getTeamByName(arg);
            // The name lookup wins over the id, so a team literally named "5" hides team 5.
            if (!teamOutcome.isValid()) {
                if (StringUtils.isNumeric(arg)) {
                    teamOutcome = teamService.getTeam(NumberUtils.toInt(arg));
                }
            }

            // An argument that is still invalid here, such as an unknown name, adds nothing rather
            // than failing the query.
            if (teamOutcome.isValid()) {
                ServiceOutcome<Collection<TeamLink>>  outcome = teamLinkService.getLinks(teamOutcome.getReturnedValue().getId());
                if (outcome.isValid()) {
                    Collection<TeamLink> returnedLinks = outcome.getReturnedValue();
                    for (TeamLink link : returnedLinks) {
                        // only use team links of type project
                        if (TeamLink.Type.project.equals(link.getScopeType())) {
                            // Link scopes are added without checking the project and without
                            // de-duplication, so two teams linked to one project give two
                            // literals.
                            literals.add(new QueryLiteral(operand, link.getScope()));
                        }
                    }
                }
            }
        }
        return literals;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // At least one team argument is required.
        return 1;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.PROJECT;
    }


}
