// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.jql.operand;

import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.Operand;

public class QueryLiteral {
    private final String stringValue;
    private final Long longValue;

    public QueryLiteral() {
        this(EmptyOperand.EMPTY);
    }

    /**
     * The source operand is ignored here; Jira's literal keeps it and returns it from
     * getSourceOperand.
     */
    public QueryLiteral(Operand sourceOperand) {
        this.stringValue = null;
        this.longValue = null;
    }

    public QueryLiteral(Operand sourceOperand, String stringValue) {
        this.stringValue = stringValue;
        this.longValue = null;
    }

    public QueryLiteral(Operand sourceOperand, Long longValue) {
        this.stringValue = null;
        this.longValue = longValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    public boolean isEmpty() {
        return stringValue == null && longValue == null;
    }

    public String asString() {
        return longValue != null ? longValue.toString() : stringValue;
    }

    public String toString() {
        return asString();
    }
}
