// Stand-in for the host's JQL builder (Jira is not available here): conditions joined by AND, with
// sub-groups and NOT, on top of an existing query's where clause.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operator.Operator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class JqlClauseBuilder {
    private final Deque<List<Clause>> groups = new ArrayDeque<>();
    private final Deque<Boolean> groupNegated = new ArrayDeque<>();
    private boolean negateNext;

    JqlClauseBuilder(Query query) {
        groups.push(new ArrayList<>());
        if (query != null && query.getWhereClause() != null) {
            groups.peek().add(query.getWhereClause());
        }
    }

    /**
     * This is a no-op here, because conditions are always joined by AND; in Jira it sets the join
     * used between conditions added without an explicit and() or or().
     */
    public JqlClauseBuilder defaultAnd() {
        return this;
    }

    public JqlClauseBuilder not() {
        negateNext = true;
        return this;
    }

    public JqlClauseBuilder sub() {
        groupNegated.push(negateNext);
        negateNext = false;
        groups.push(new ArrayList<>());
        return this;
    }

    public JqlClauseBuilder endsub() {
        Clause group = combine(groups.pop());
        negateNext = groupNegated.pop();
        return add(group);
    }

    public JqlClauseBuilder addStringCondition(String clauseName, String value) {
        return addStringCondition(clauseName, Operator.EQUALS, value);
    }

    public JqlClauseBuilder addStringCondition(String clauseName, Operator operator, String value) {
        return add(new TerminalClauseImpl(clauseName, operator, value));
    }

    public JqlClauseBuilder addEmptyCondition(String clauseName) {
        return add(new TerminalClauseImpl(clauseName, Operator.IS, EmptyOperand.EMPTY));
    }

    public Clause buildClause() {
        return combine(groups.peekLast());
    }

    public Query buildQuery() {
        return new QueryImpl(buildClause());
    }

    private JqlClauseBuilder add(Clause clause) {
        groups.peek().add(negateNext ? new NotClause(clause) : clause);
        negateNext = false;
        return this;
    }

    private static Clause combine(List<Clause> clauses) {
        return clauses.isEmpty() ? null : clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
    }
}
