// Stand-in for the host's query operands (Jira is not available here): one text or number value.
package com.atlassian.query.operand;

public class SingleValueOperand implements Operand {
    private final String stringValue;
    private final Long longValue;

    public SingleValueOperand(String stringValue) {
        this.stringValue = stringValue;
        this.longValue = null;
    }

    public SingleValueOperand(Long longValue) {
        this.stringValue = null;
        this.longValue = longValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public Long getLongValue() {
        return longValue;
    }

    public String getName() {
        return "SingleValueOperand";
    }

    public String getDisplayString() {
        return longValue != null ? longValue.toString() : "\"" + stringValue.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * A name in JQL: a word stays as it is, anything else is quoted.
     */
    public static String quote(String text) {
        return text.matches("[\\w.\\[\\]-]+") && !text.equalsIgnoreCase("empty") && !text.equalsIgnoreCase("null")
                ? text : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
