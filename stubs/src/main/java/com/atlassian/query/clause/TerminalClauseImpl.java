// Stand-in for the host's query clauses (Jira is not available here): <field> <operator> <operand>.
package com.atlassian.query.clause;

import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.List;

public class TerminalClauseImpl implements TerminalClause {
    private final String name;
    private final Operator operator;
    private final Operand operand;

    public TerminalClauseImpl(String name, Operator operator, Operand operand) {
        this.name = name;
        this.operator = operator;
        this.operand = operand;
    }

    public TerminalClauseImpl(String name, Operator operator, String operand) {
        this(name, operator, new SingleValueOperand(operand));
    }

    public String getName() {
        return name;
    }

    public Operand getOperand() {
        return operand;
    }

    public Operator getOperator() {
        return operator;
    }

    public List<Clause> getClauses() {
        return List.of();
    }

    public <R> R accept(ClauseVisitor<R> visitor) {
        return visitor.visit(this);
    }

    /**
     * The clause is written as bare JQL here, without the braces that the host's toString puts
     * around a terminal clause.
     */
    public String toString() {
        return SingleValueOperand.quote(name) + " " + operator.getDisplayString() + " " + operand.getDisplayString();
    }
}
