/*
 * Shared base for JQL functions whose arguments name programs. Each argument is first looked up as
 * a program name and, if that fails and the argument is all digits, as a program id. validate adds
 * one error message for each argument that resolves neither way. getProgramTeamsServiceOutcome
 * uses the same two-step lookup to return the program's teams, which subclasses turn into query
 * literals.
 */
package com.pridedor.team.jql;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.plugin.jql.function.AbstractJqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.FunctionOperand;
import com.pridedor.team.api.Program;
import com.pridedor.team.api.ProgramService;
import com.pridedor.team.api.Team;

import java.util.Collection;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Abstract function that provides common validation which can be overridden.
 */
public abstract class AbstractProgramJqlFunction extends AbstractJqlFunction {

    private final ProgramService programService;

    public AbstractProgramJqlFunction(ProgramService programService) {
        this.programService = programService;
    }

    @Nonnull
    @Override
    public MessageSet validate(ApplicationUser user, @Nonnull FunctionOperand operand, @Nonnull TerminalClause terminalClause) {
        return validate(operand);
    }

    /**
     * The user and clause are not used, so the messages depend only on the argument strings.
     */
    private MessageSet validate(FunctionOperand operand) {
        MessageSet messages = new MessageSetImpl();
        for (String arg : operand.getArgs()) {
            if (!programService.getProgramByName(arg).isValid()) {
                // Digits beyond int range give 0, which is no program.
                if (!(StringUtils.isNumeric(arg) && programService.getProgram(NumberUtils.toInt(arg)).isValid())) {
                    messages.addErrorMessage(getI18n().getText("tempo-teams.jql.program.error.search_invalid", arg));
                }
            }
        }
        return messages;
    }

    @Override
    public int getMinimumNumberOfExpectedArguments() {
        // A call with no arguments has nothing to look up, so one argument is the minimum.
        return 1;
    }

    public ProgramService getProgramService() {
        return programService;
    }

    /**
     * Returns the by-name outcome when it is valid. Otherwise, for a numeric argument such as
     * "42", it fetches program 42 and then its teams. If the argument is not numeric or program 42
     * is not found, the original invalid by-name outcome is returned, so callers must check
     * isValid before reading the value.
     */
    protected ServiceOutcome<Collection<Team>> getProgramTeamsServiceOutcome(String arg) {
        ServiceOutcome<Collection<Team>> outcome = getProgramService().getProgramTeamsByName(arg);
        if (!outcome.isValid()) {
            if (StringUtils.isNumeric(arg)) {
                int programId = NumberUtils.toInt(arg);
                ServiceOutcome<Program> programOutcome = getProgramService().getProgram(programId);
                if (programOutcome.isValid()) {
                    outcome = getProgramService().getProgramTeams(programOutcome.getReturnedValue());
                }
            }
        }
        return outcome;
    }

}
