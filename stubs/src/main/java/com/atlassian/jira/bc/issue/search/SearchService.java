// Stand-in for the host's issue search (Jira is not available here): parses JQL (see
// JqlQueryParser), checks its fields and functions, and runs it over the issues of the projects the
// user may browse (of every project when the search overrides security). `project` matches an id,
// key or name, `key` an issue's key or id; a custom field (by name or cf[id]) is compared with the
// value in the issue index, a JQL literal first turned into an index value by the field searcher's
// converter, as the host does.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.index.IssueIndexManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.jql.parser.JqlParseException;
import com.atlassian.jira.jql.parser.JqlQueryParser;
import com.atlassian.jira.jql.util.IndexValueConverter;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.util.MessageSetImpl;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operator.Operator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class SearchService {
    private static final Set<String> ISSUE_KEY_NAMES = Set.of("key", "issuekey", "id", "issue");

    private final IssueManager issueManager;
    private final CustomFieldManager customFieldManager;
    private final IssueIndexManager issueIndexManager;
    private final JqlOperandResolver operandResolver;
    private final PermissionManager permissionManager;
    private final JqlQueryParser parser = new JqlQueryParser();

    public SearchService(IssueManager issueManager, CustomFieldManager customFieldManager, IssueIndexManager issueIndexManager,
                         JqlOperandResolver operandResolver, PermissionManager permissionManager) {
        this.issueManager = issueManager;
        this.customFieldManager = customFieldManager;
        this.issueIndexManager = issueIndexManager;
        this.operandResolver = operandResolver;
        this.permissionManager = permissionManager;
    }

    public ParseResult parseQuery(ApplicationUser user, String jql) {
        MessageSet errors = new MessageSetImpl();
        try {
            return new ParseResult(parser.parseQuery(jql), errors);
        } catch (JqlParseException e) {
            errors.addErrorMessage(e.getMessage());
            return new ParseResult(null, errors);
        }
    }

    /**
     * Each field must exist, and each function exist and accept its arguments.
     */
    public MessageSet validateQuery(ApplicationUser user, Query query) {
        MessageSet messages = new MessageSetImpl();
        for (TerminalClause clause : terminalClauses(query.getWhereClause(), new ArrayList<>())) {
            String name = clause.getName().toLowerCase(Locale.ROOT);
            // Only project, the issue key names and custom fields are known to this stub, so a
            // Jira system field such as status, assignee or summary is reported as not existing,
            // unlike Jira, which accepts and searches those fields.
            if (!name.equals("project") && !ISSUE_KEY_NAMES.contains(name) && findField(clause.getName()) == null) {
                messages.addErrorMessage("Field '" + clause.getName() + "' does not exist or you do not have permission to view it.");
            }
            messages.addMessageSet(operandResolver.validate(user, clause.getOperand(), clause));
        }
        return messages;
    }

    public SearchResults search(ApplicationUser user, Query query, PagerFilter pagerFilter) throws SearchException {
        return search(user, query, pagerFilter, true);
    }

    /**
     * The same search over the issues of every project, whatever the user may browse.
     */
    public SearchResults searchOverrideSecurity(ApplicationUser user, Query query, PagerFilter pagerFilter) throws SearchException {
        return search(user, query, pagerFilter, false);
    }

    private SearchResults search(ApplicationUser user, Query query, PagerFilter pagerFilter, boolean security) throws SearchException {
        Predicate<Issue> matches = query.getWhereClause() == null ? issue -> true : compile(user, query.getWhereClause());
        // Issues come in the order the issue manager returns them, because the query's order-by
        // clause is not applied. Only the page size of the pager filter is used and its start is
        // ignored, so every page begins at the first match. Jira sorts by the order-by clause and
        // skips to the requested start.
        return new SearchResults(issueManager.getIssueObjects().stream()
                .filter(issue -> !security || permissionManager.hasPermission(ProjectPermissions.BROWSE_PROJECTS, issue.getProjectObject(), user))
                .filter(matches)
                .limit(pagerFilter.getMax())
                .collect(Collectors.<Issue>toList()));
    }

    private Predicate<Issue> compile(ApplicationUser user, Clause clause) throws SearchException {
        if (clause instanceof TerminalClause) {
            return compileTerminal(user, (TerminalClause) clause);
        }
        List<Predicate<Issue>> parts = new ArrayList<>();
        for (Clause child : clause.getClauses()) {
            parts.add(compile(user, child));
        }
        if (clause instanceof NotClause) {
            return parts.get(0).negate();
        }
        boolean and = clause instanceof AndClause;
        return issue -> and ? parts.stream().allMatch(p -> p.test(issue)) : parts.stream().anyMatch(p -> p.test(issue));
    }

    private Predicate<Issue> compileTerminal(ApplicationUser user, TerminalClause clause) throws SearchException {
        String name = clause.getName().toLowerCase(Locale.ROOT);
        Function<Issue, List<String>> issueValues;
        Function<QueryLiteral, String> literalValue;
        if (name.equals("project")) {
            issueValues = issue -> List.of(issue.getProjectId().toString(), issue.getProjectObject().getKey().toLowerCase(Locale.ROOT),
                    issue.getProjectObject().getName().toLowerCase(Locale.ROOT));
            literalValue = literal -> literal.asString().toLowerCase(Locale.ROOT);
        } else if (ISSUE_KEY_NAMES.contains(name)) {
            issueValues = issue -> List.of(issue.getId().toString(), issue.getKey().toLowerCase(Locale.ROOT));
            literalValue = literal -> literal.asString().toLowerCase(Locale.ROOT);
        } else {
            CustomField field = findField(clause.getName());
            if (field == null) {
                throw new SearchException("Field '" + clause.getName() + "' does not exist or you do not have permission to view it.");
            }
            CustomFieldSearcher searcher = field.getCustomFieldSearcher();
            IndexValueConverter converter = searcher == null ? null : searcher.getIndexValueConverter();
            issueValues = issue -> {
                String value = issueIndexManager.getIndexedValue(issue, field.getId());
                return value == null ? List.of() : List.of(value);
            };
            literalValue = converter == null ? QueryLiteral::asString : converter::convertToIndexValue;
        }
        List<QueryLiteral> literals = operandResolver.getValues(user, clause.getOperand(), clause);
        List<String> values = literals == null ? List.of() : literals.stream().filter(l -> !l.isEmpty()).map(literalValue).collect(Collectors.toList());
        boolean empty = literals != null && literals.stream().anyMatch(QueryLiteral::isEmpty);
        Operator operator = clause.getOperator();
        // Any operator other than =, in and is is treated as the negation of a match. Operators
        // such as ~, >, < and "was" therefore act like != in this stub, while Jira matches text,
        // compares values or searches history for them.
        boolean positive = operator == Operator.EQUALS || operator == Operator.IN || operator == Operator.IS;
        return issue -> {
            List<String> has = issueValues.apply(issue);
            boolean hit = (empty && has.isEmpty()) || !Collections.disjoint(has, values);
            return positive ? hit : !has.isEmpty() && !hit;
        };
    }

    private CustomField findField(String name) {
        for (CustomField field : customFieldManager.getCustomFieldObjects()) {
            if (field.getName().equalsIgnoreCase(name) || ("cf[" + field.getIdAsLong() + "]").equalsIgnoreCase(name)) {
                return field;
            }
        }
        return null;
    }

    private static List<TerminalClause> terminalClauses(Clause clause, List<TerminalClause> found) {
        if (clause instanceof TerminalClause) {
            found.add((TerminalClause) clause);
        } else if (clause instanceof AndClause || clause instanceof OrClause || clause instanceof NotClause) {
            clause.getClauses().forEach(child -> terminalClauses(child, found));
        }
        return found;
    }

    public static class ParseResult {
        private final Query query;
        private final MessageSet errors;

        public ParseResult(Query query, MessageSet errors) {
            this.query = query;
            this.errors = errors;
        }

        public Query getQuery() {
            return query;
        }

        public MessageSet getErrors() {
            return errors;
        }

        public boolean isValid() {
            return query != null;
        }
    }
}
