/*
 * Turns each program argument into the ids of that program's teams. The base class resolves the
 * argument by name or numeric id, the teams of every valid outcome are pooled, and each team id
 * becomes a text query literal.
 */
package com.pridedor.team.jql;

import com.atlassian.jira.JiraDataType;
import com.atlassian.jira.JiraDataTypes;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.google.common.collect.Lists;
import com.pridedor.team.api.ProgramService;
import com.pridedor.team.api.Team;

import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

public class ProgramTeamsJqlFunction extends AbstractProgramJqlFunction {

    public ProgramTeamsJqlFunction(ProgramService programService) {
        super(programService);
    }

    @Nonnull
    @Override
    public List<QueryLiteral> getValues(@Nonnull QueryCreationContext queryCreationContext, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        final List<QueryLiteral> literals = Lists.newArrayList();

        // Teams from all arguments share one list without de-duplication, so a team found through
        // two arguments gives two equal literals.
        final List<Team> teamsInProgram = Lists.newArrayList();
        for (String arg : operand.getArgs()) {
            ServiceOutcome<Collection<Team>> outcome = getProgramTeamsServiceOutcome(arg);
            if (outcome.isValid()) {
                Collection<Team> teams = outcome.getReturnedValue();
                teamsInProgram.addAll(teams);
            }
        }

        for (Team team : teamsInProgram) {
            // The id is emitted as a string, so team 7 becomes "7", matching the TEXT data type
            // below.
            literals.add(new QueryLiteral(operand, Integer.toString(team.getId())));
        }

        return literals;
    }

    @Nonnull
    @Override
    public JiraDataType getDataType() {
        return JiraDataTypes.TEXT;
    }

}
