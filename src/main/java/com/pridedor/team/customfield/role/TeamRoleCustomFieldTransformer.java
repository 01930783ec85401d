/*
 * Moves team role searches between JQL and the search form. getParamsFromSearchRequest accepts a
 * query only when exactly one valid clause on this field resolves to literals. getClauseFromParams
 * turns the form values into numeric role ids through RoleIdExtractor and builds = for one id or
 * IN for several. doRelevantClausesFitFilterForm tells whether the form can represent the query.
 * No index converter is applied, so any value that is neither a digit string nor a numeric literal
 * is dropped.
 */
package com.pridedor.team.customfield.role;

import com.atlassian.jira.issue.customfields.searchers.transformer.AbstractCustomFieldSearchInputTransformer;
import com.atlassian.jira.issue.customfields.searchers.transformer.CustomFieldInputHelper;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.customfields.view.CustomFieldParamsImpl;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.ClauseNames;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.issue.search.searchers.transformer.SearchInputTransformer;
import com.atlassian.jira.issue.search.searchers.transformer.SimpleNavigatorCollectorVisitor;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.math.NumberUtils;

public class TeamRoleCustomFieldTransformer extends AbstractCustomFieldSearchInputTransformer implements SearchInputTransformer {

    private final ClauseNames clauseNames;
    /**
     * Resolves a clause's operand, including functions, into literals for the searching user.
     */
    private final JqlOperandResolver operandResolver;

    public TeamRoleCustomFieldTransformer(String urlParameterName,
                                          CustomField field,
                                          ClauseNames clauseNames,
                                          CustomFieldInputHelper customFieldInputHelper,
                                          JqlOperandResolver operandResolver) {
        super(field, urlParameterName, customFieldInputHelper);
        this.clauseNames = clauseNames;
        this.operandResolver = operandResolver;
    }

    /**
     * A query fits the form when it has no clause on this field or getParamsFromSearchRequest turns
     * its clause into params.
     */
    @Override
    public boolean doRelevantClausesFitFilterForm(ApplicationUser applicationUser, Query query, SearchContext searchContext) {
        // The collected clauses are only checked for emptiness here.
        SimpleNavigatorCollectorVisitor visitor = new SimpleNavigatorCollectorVisitor(this.clauseNames.getJqlFieldNames());
        if (query != null && query.getWhereClause() != null) {
            query.getWhereClause().accept(visitor);
        }
        // For example, a query with no role clause gives true, role = 3 gives true, and role = 3
        // AND role = 4 gives false.
        return visitor.getClauses().isEmpty() || getParamsFromSearchRequest(applicationUser, query, searchContext) != null;
    }

    @Override
    protected Clause getClauseFromParams(ApplicationUser searcher, CustomFieldParams customFieldParams) {
        List<Long> teamRoleIds = Lists.newArrayList();

        for (Object searchValueObj : customFieldParams.getAllValues()) {
            // Values that yield no id are dropped silently, so ["3", "x", "5"] gives [3, 5].
            RoleIdExtractor.extract(searchValueObj).ifPresent(teamRoleIds::add);
        }

        // If every value was dropped, no clause is built for this field.
        if (teamRoleIds.isEmpty())
            return null;
        // For example [3] gives role = 3, and [3, 5] gives role in (3, 5).
        if (teamRoleIds.size() == 1)
            return createEqualsClause(searcher, teamRoleIds.get(0));

        return createInClause(searcher, teamRoleIds);
    }

    @Override
    protected CustomFieldParams getParamsFromSearchRequest(ApplicationUser searcher, Query query, SearchContext searchContext) {
        if (query == null) {
            return null;
        }

        SimpleNavigatorCollectorVisitor visitor = new SimpleNavigatorCollectorVisitor(this.clauseNames.getJqlFieldNames());
        if (query.getWhereClause() != null) {
            query.getWhereClause().accept(visitor);
            // Returning null here makes doRelevantClausesFitFilterForm report false whenever this
            // field has clauses.
            if (!visitor.isValid()) {
                return null;
            }

            List<TerminalClause> clauses = visitor.getClauses();
            // Zero clauses or several clauses on the field both give null.
            if (clauses.size() != 1) {
                return null;
            }
            TerminalClause clause = clauses.get(0);
            List<QueryLiteral> literals = operandResolver.getValues(searcher, clause.getOperand(), clause);

            // The literals are kept as they are. RoleIdExtractor later accepts both numeric and
            // string literals.
            return literals != null && !literals.isEmpty() ? new CustomFieldParamsImpl(getCustomField(), literals) : null;
        } else {
            return null;
        }
    }

    private Clause createEqualsClause(ApplicationUser searcher, Long roleId) {
        // The operand is built from a Long, so the clause holds a number rather than a string.
        Operand operand = new SingleValueOperand(roleId);
        return new TerminalClauseImpl(getClauseName(searcher, this.clauseNames), Operator.EQUALS, operand);
    }

    private Clause createInClause(ApplicationUser searcher, List<Long> roleIds) {
        Operand operand = new MultiValueOperand(roleIds);
        return new TerminalClauseImpl(getClauseName(searcher, this.clauseNames), Operator.IN, operand);
    }

    static class RoleIdExtractor {
        static Optional<Long> extract(Object searchValue) {
            if (searchValue instanceof QueryLiteral) {
                QueryLiteral queryLiteral = (QueryLiteral) searchValue;
                // A numeric literal is used directly, e.g. 7L.
                if (queryLiteral.getLongValue() != null) {
                    return Optional.of(queryLiteral.getLongValue());
                } else {
                    String unknownRole = queryLiteral.getStringValue();
                    // A string literal "7" gives 7, while "dev" or "-1" give empty because
                    // isDigits rejects signs. A digit string beyond long range makes Long.valueOf
                    // throw.
                    if (NumberUtils.isDigits(unknownRole)) {
                        return Optional.of(Long.valueOf(unknownRole));
                    }
                }
            } else if (NumberUtils.isDigits((String) searchValue)) {
                return Optional.of(Long.valueOf((String) searchValue));
            }
            return Optional.empty();
        }
    }
}
