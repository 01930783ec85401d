/*
 * Converts between JQL clauses on a team custom field and the values held by the issue search
 * form. getParamsFromSearchRequest reads a query into form params. It collects the clauses whose
 * name is one of this field's JQL names and resolves the single clause's operand to literals.
 * getClauseFromParams goes the other way: it passes each form value through the team index value
 * converter and joins the results with = for one value or IN for several.
 * doRelevantClausesFitFilterForm reuses the same collector and getParamsFromSearchRequest to
 * decide whether the form can show the query's clause on this field.
 */
package com.pridedor.team.customfield;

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

public class TeamCustomFieldTransformer extends AbstractCustomFieldSearchInputTransformer implements SearchInputTransformer {
    /**
     * Supplies the JQL names used to pick out this field's clauses, and the name written into the
     * clauses built from form values.
     */
    private final ClauseNames clauseNames;
    private final JqlOperandResolver operandResolver;
    /**
     * Applied to each form value before it becomes an operand, so a team name is replaced by that
     * team's id string.
     */
    private final TeamIndexValueConverter teamIndexValueConverter;

    public TeamCustomFieldTransformer(String urlParameterName, CustomField field, ClauseNames clauseNames, CustomFieldInputHelper customFieldInputHelper, JqlOperandResolver operandResolver, TeamIndexValueConverter teamIndexValueConverter) {
        super(field, urlParameterName, customFieldInputHelper);
        this.clauseNames = clauseNames;
        this.operandResolver = operandResolver;
        this.teamIndexValueConverter = teamIndexValueConverter;
    }

    /**
     * The form is filled only when the query holds exactly one clause on this field and it
     * resolves to one or more literals. Every other shape returns null, so the form has nothing to
     * show for it.
     */
    protected CustomFieldParams getParamsFromSearchRequest(ApplicationUser searcher, Query query, SearchContext searchContext) {
        if (query == null) {
            return null;
        }

        // The visitor gathers every terminal clause named after this field. isValid turns false
        // when their placement in the query is one the visitor rejects, and then the form gets
        // nothing.
        SimpleNavigatorCollectorVisitor visitor = new SimpleNavigatorCollectorVisitor(this.clauseNames.getJqlFieldNames());
        if (query.getWhereClause() != null) {
            query.getWhereClause().accept(visitor);
            if (!visitor.isValid()) {
                return null;
            }

            List<TerminalClause> clauses = visitor.getClauses();
            // Zero clauses, or two such as team = 1 AND team = 2, both yield null.
            if (clauses.size() != 1) {
                return null;
            }

            TerminalClause clause = clauses.get(0);
            // The resolver turns the operand, whether a single value, a list or a function, into
            // literals for this searcher.
            List<QueryLiteral> literals = operandResolver.getValues(searcher, clause.getOperand(), clause);
            // An IN clause resolves to several literals, which the form shows as several teams.
            return literals != null && !literals.isEmpty() ? new CustomFieldParamsImpl(getCustomField(), literals) : null;
        } else {
            return null;
        }
    }

    protected Clause getClauseFromParams(ApplicationUser searcher, CustomFieldParams customFieldParams) {
        List<Operand> teamIds = Lists.newArrayList();

        // Values are QueryLiterals when the params came from getParamsFromSearchRequest, and
        // strings otherwise. Nulls are skipped.
        for (Object searchValueObj : customFieldParams.getAllValues()) {
            String searchString = toCustomFieldParamsStringValue(searchValueObj);
            if (searchString == null) continue;
            // For example "Backend" belongs to team 7 and becomes "7". The text "42", when no team
            // is named "42", stays "42".
            teamIds.add(getTeamOperandForString(searchString));
        }

        // When there are no usable values, no clause is produced for this field.
        if (teamIds.isEmpty()) {
            return null;
        }
        // For example one value gives team = "7", and two give team in ("7", "9").
        if (teamIds.size() == 1) {
            return new TerminalClauseImpl(getClauseName(searcher, this.clauseNames), Operator.EQUALS, teamIds.get(0));
        }
        return new TerminalClauseImpl(getClauseName(searcher, this.clauseNames), Operator.IN,
                new MultiValueOperand(teamIds));
    }

    /**
     * A literal holding a number is rendered with asString, so 7L becomes "7". Any value that is
     * neither a QueryLiteral nor a String fails the cast with a ClassCastException.
     */
    private String toCustomFieldParamsStringValue(Object searchValueObj) {
        if (searchValueObj instanceof QueryLiteral) {
            QueryLiteral queryLiteral = (QueryLiteral) searchValueObj;
            if (queryLiteral.getLongValue() != null) {
                return queryLiteral.asString();
            } else {
                return queryLiteral.getStringValue();
            }
        } else {
            return (String) searchValueObj;
        }
    }

    private SingleValueOperand getTeamOperandForString(String idStr) {
        return new SingleValueOperand(teamIndexValueConverter.convertToIndexValue(idStr));
    }

    /**
     * A query fits the form when it has no clause on this field or getParamsFromSearchRequest turns
     * its clause into params.
     */
    public boolean doRelevantClausesFitFilterForm(ApplicationUser user, Query query, SearchContext searchContext) {
        // This visitor only counts clauses. A null query or a null where clause leaves it empty,
        // which counts as fitting.
        SimpleNavigatorCollectorVisitor visitor = new SimpleNavigatorCollectorVisitor(this.clauseNames.getJqlFieldNames());
        if (query != null && query.getWhereClause() != null) {
            query.getWhereClause().accept(visitor);
        }
        return visitor.getClauses().isEmpty() || getParamsFromSearchRequest(user, query, searchContext) != null;
    }
}
