// Stand-in for the host's operand resolver (Jira is not available here): turns an operand into its
// literals, JQL functions (the plug-ins' jql-function modules, registered at start) included.
package com.atlassian.jira.jql.operand;

import com.atlassian.jira.jql.query.QueryCreationContext;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JqlOperandResolver {
    private final Map<String, JqlFunction> functions = new ConcurrentHashMap<>();

    /**
     * Jira's resolver has no such method; there the functions come from the jql-function modules
     * of enabled plug-ins.
     */
    public void registerFunction(JqlFunction function) {
        functions.put(function.getFunctionName().toLowerCase(Locale.ROOT), function);
    }

    public JqlFunction getFunction(String name) {
        return functions.get(name.toLowerCase(Locale.ROOT));
    }

    public List<QueryLiteral> getValues(ApplicationUser searcher, Operand operand, TerminalClause terminalClause) {
        List<QueryLiteral> literals = new ArrayList<>();
        if (operand instanceof EmptyOperand) {
            literals.add(new QueryLiteral(operand));
        } else if (operand instanceof SingleValueOperand) {
            SingleValueOperand single = (SingleValueOperand) operand;
            literals.add(single.getLongValue() != null ? new QueryLiteral(operand, single.getLongValue()) : new QueryLiteral(operand, single.getStringValue()));
        } else if (operand instanceof MultiValueOperand) {
            for (Operand value : ((MultiValueOperand) operand).getValues()) {
                literals.addAll(getValues(searcher, value, terminalClause));
            }
        } else if (operand instanceof FunctionOperand) {
            JqlFunction function = getFunction(operand.getName());
            if (function == null) {
                return null;
            }
            literals.addAll(function.getValues(new QueryCreationContext(searcher), (FunctionOperand) operand, terminalClause));
        }
        return literals;
    }

    /**
     * A function must exist, get at least its minimum number of arguments and pass its own check.
     */
    public MessageSet validate(ApplicationUser searcher, Operand operand, TerminalClause terminalClause) {
        MessageSet messages = new MessageSetImpl();
        if (operand instanceof MultiValueOperand) {
            ((MultiValueOperand) operand).getValues().forEach(value -> messages.addMessageSet(validate(searcher, value, terminalClause)));
        } else if (operand instanceof FunctionOperand) {
            FunctionOperand functionOperand = (FunctionOperand) operand;
            JqlFunction function = getFunction(operand.getName());
            if (function == null) {
                messages.addErrorMessage("Unable to find JQL function '" + operand.getDisplayString() + "'.");
            } else if (functionOperand.getArgs().size() < function.getMinimumNumberOfExpectedArguments()) {
                messages.addErrorMessage("Function '" + function.getFunctionName() + "' expects at least "
                        + function.getMinimumNumberOfExpectedArguments() + " argument(s) but got " + functionOperand.getArgs().size() + ".");
            } else {
                messages.addMessageSet(function.validate(searcher, functionOperand, terminalClause));
            }
        }
        return messages;
    }
}
