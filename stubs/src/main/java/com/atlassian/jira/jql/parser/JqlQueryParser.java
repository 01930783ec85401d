// Stand-in for the host's JQL parser (Jira is not available here): clauses
// `<field> (=|!=|in|not in|is|is not) <operand>`, joined by AND, OR, NOT and parentheses; an operand
// is a word, a number, a quoted text, EMPTY (or null), a list `(a, b)` or a function `f(a, b)`.
// ORDER BY is left out.
package com.atlassian.jira.jql.parser;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.FunctionOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JqlQueryParser {
    private static final Pattern TOKEN = Pattern.compile("\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|!=|[=(),]|[^\\s=!(),\"']+)");

    public Query parseQuery(String jql) throws JqlParseException {
        String where = jql.replaceAll("(?is)\\s+order\\s+by\\s+.*$", "").replaceAll("(?is)^\\s*order\\s+by\\s+.*$", "");
        Parser parser = new Parser(tokens(where));
        if (parser.atEnd()) {
            return new QueryImpl(null);
        }
        Clause clause = parser.or();
        if (!parser.atEnd()) {
            throw new JqlParseException("Error in the JQL Query: unexpected '" + parser.peek() + "'.");
        }
        return new QueryImpl(clause);
    }

    private static List<String> tokens(String jql) throws JqlParseException {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(jql);
        int end = 0;
        while (matcher.find() && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (!jql.substring(end).isBlank()) {
            throw new JqlParseException("Error in the JQL Query: cannot read '" + jql.substring(end).trim() + "'.");
        }
        return tokens;
    }

    private static final class Parser {
        private final List<String> tokens;
        private int position;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        boolean atEnd() {
            return position >= tokens.size();
        }

        String peek() {
            return atEnd() ? null : tokens.get(position);
        }

        boolean accept(String word) {
            if (!atEnd() && peek().equalsIgnoreCase(word)) {
                position++;
                return true;
            }
            return false;
        }

        String next() throws JqlParseException {
            if (atEnd()) {
                throw new JqlParseException("Error in the JQL Query: the query ends too early.");
            }
            return tokens.get(position++);
        }

        void expect(String word) throws JqlParseException {
            if (!accept(word)) {
                throw new JqlParseException("Error in the JQL Query: expected '" + word + "' but got '" + peek() + "'.");
            }
        }

        /**
         * Only the words OR, AND and NOT join or negate clauses here; Jira's parser also takes ||,
         * && and ! in their places.
         */
        Clause or() throws JqlParseException {
            List<Clause> clauses = new ArrayList<>(List.of(and()));
            while (accept("or")) {
                clauses.add(and());
            }
            return clauses.size() == 1 ? clauses.get(0) : new OrClause(clauses);
        }

        Clause and() throws JqlParseException {
            List<Clause> clauses = new ArrayList<>(List.of(not()));
            while (accept("and")) {
                clauses.add(not());
            }
            return clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
        }

        Clause not() throws JqlParseException {
            if (accept("not")) {
                return new NotClause(not());
            }
            if (accept("(")) {
                Clause clause = or();
                expect(")");
                return clause;
            }
            return terminal();
        }

        Clause terminal() throws JqlParseException {
            String field = unquote(next());
            Operator operator;
            if (accept("=")) {
                operator = Operator.EQUALS;
            } else if (accept("!=")) {
                operator = Operator.NOT_EQUALS;
            } else if (accept("in")) {
                operator = Operator.IN;
            } else if (accept("is")) {
                operator = accept("not") ? Operator.IS_NOT : Operator.IS;
            } else if (accept("not")) {
                expect("in");
                operator = Operator.NOT_IN;
            } else {
                throw new JqlParseException("Error in the JQL Query: expected an operator after '" + field + "' but got '" + peek() + "'.");
            }
            return new TerminalClauseImpl(field, operator, operand());
        }

        Operand operand() throws JqlParseException {
            if (accept("(")) {
                List<Operand> values = new ArrayList<>();
                do {
                    values.add(operand());
                } while (accept(","));
                expect(")");
                return new MultiValueOperand(values);
            }
            String token = next();
            if (accept("(")) {
                List<String> args = new ArrayList<>();
                if (!accept(")")) {
                    do {
                        args.add(unquote(next()));
                    } while (accept(","));
                    expect(")");
                }
                return new FunctionOperand(token, args);
            }
            if (token.equalsIgnoreCase("empty") || token.equalsIgnoreCase("null")) {
                return EmptyOperand.EMPTY;
            }
            if (token.matches("-?\\d{1,18}")) {
                return new SingleValueOperand(Long.valueOf(token));
            }
            return new SingleValueOperand(unquote(token));
        }

        private static String unquote(String token) {
            if (token.length() >= 2 && (token.startsWith("\"") || token.startsWith("'"))) {
                return token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1");
            }
            return token;
        }
    }
}
