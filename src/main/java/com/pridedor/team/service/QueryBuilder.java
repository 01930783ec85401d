/*
 * Assembles an Active Objects Query whose where clause and parameter array come from clauses added
 * with add and nested builders added with or. build joins this builder's clauses with AND inside
 * one parenthesized group and renders each parameter as a ? placeholder. It then appends each
 * nested builder's own built where clause with OR, collecting parameters in the same order as
 * their placeholders. The buildX methods only choose the select column list from an entity's
 * column enum.
 */
package com.pridedor.team.service;

import com.google.common.base.Functions;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pridedor.team.ao.TeamEntity;
import com.pridedor.team.ao.v2.member.TeamMemberEntity;
import com.pridedor.team.ao.v2.membership.TeamMembershipEntity;
import com.pridedor.team.ao.v2.permission.TeamPermissionEntity;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.java.ao.Query;

import org.apache.commons.lang.StringUtils;

public class QueryBuilder {
    private List<Clause> clauses;
    /**
     * Nested builders whose conditions are OR-ed after this builder's AND group; each is built
     * with the same select fields.
     */
    private List<QueryBuilder> ors = Lists.newArrayList();

    public QueryBuilder() {
        clauses = Lists.newArrayList();
    }

    public QueryBuilder or(QueryBuilder orQuery) {
        ors.add(orQuery);
        return this;
    }

    public static class Clause {
        private String field;
        private List<Object> params = Lists.newArrayList();
        private String operand;

        private Clause() {
        }

        /**
         * Overloads resolve by static type: an argument typed as Collection goes to the next
         * constructor and becomes several parameters, while any other argument becomes exactly
         * one.
         */
        public Clause(String field, String operand, Object param) {
            this.field = field;
            this.params.add(param);
            this.operand = operand;
        }

        public Clause(String field, String operand, Collection param) {
            this.field = field;
            this.params.addAll(param);
            this.operand = operand;
        }

        public String getField() {
            return field;
        }

        public List<Object> getParams() {
            return params;
        }

        public String getOperand() {
            return operand;
        }

        /**
         * Text placed after the placeholders; empty for a plain operator that needs nothing
         * closed.
         */
        public String getCloseOperand() {
            return "";
        }
    }

    /**
     * Wraps the placeholders in IN (...), e.g. a field with two params renders as "field IN ( ?,
     * ?)"; with no params it renders "field IN ( NULL)", which matches no row.
     */
    public static class InClause extends Clause {
        public InClause(String field, Collection params) {
            super(field, "IN (", params);
        }

        @Override
        public String getCloseOperand() {
            return ")";
        }

    }

    public QueryBuilder add(Clause clause) {
        clauses.add(clause);
        return this;
    }

    public Query buildTeamMembershipQuery() {
        // Each column list is the enum constants joined by commas through their toString.
        return build(StringUtils.join(TeamMembershipEntity.MembershipColumns.values(), ","));
    }

    public Query buildTeamQuery() {
        return build(StringUtils.join(TeamEntity.TeamColumns.values(), ","));
    }

    public Query buildTeamPermissionQuery() {
        return build(StringUtils.join(TeamPermissionEntity.PermissionColumn.values(), ","));
    }

    public Query buildMemberQuery() {
        return build(StringUtils.join(TeamMemberEntity.MemberColumns.values(), ","));
    }

    /**
     * Trace: a clause on a with operand "=" and param 1, plus an InClause on b with [2, 3], gives
     * roughly ((a = ?) AND (b IN ( ?, ?))) with parameters [1, 2, 3]. A clause with no params
     * renders NULL and adds no parameters.
     */
    public Query build(String fields) {
        List<Object> paramsList = Lists.newArrayList();
        boolean firstClause = true;
        Iterator<Clause> itr = clauses.iterator();
        StringBuilder builder = null;
        while (itr.hasNext()) {
            Clause clause = itr.next();
            if (firstClause) {
                builder = new StringBuilder("(");
            } else {
                builder.append(" AND ");
            }
            builder.append(" (").append(clause.getField());
            builder.append(" ").append(clause.getOperand()).append(" ");
            builder.append(clause.getParams().isEmpty() ? "NULL" : Joiner.on(", ").join(Iterables.transform(clause.getParams(), Functions.constant("?"))));
            paramsList.addAll(clause.getParams());
            builder.append(clause.getCloseOperand()).append(") ");
            firstClause = false;

            // Closes the AND group opened by the first clause.
            if (!itr.hasNext()) {
                builder.append(")");
            }
        }
        Iterator<QueryBuilder> orsItr = ors.iterator();
        while (orsItr.hasNext()) {
            QueryBuilder orQueryBuilder = orsItr.next();
            Query orQuery = orQueryBuilder.build(fields);
            // With no own clauses, the first OR builder with a where clause starts the expression
            // without a leading " OR "; OR builders without clauses add nothing.
            if (builder == null && StringUtils.isNotBlank(orQuery.getWhereClause())) {
                builder = new StringBuilder();
                builder.append(orQuery.getWhereClause());
            } else if (StringUtils.isNotBlank(orQuery.getWhereClause())) {
                builder.append(" OR ").append(orQuery.getWhereClause());
            }
            // Nested parameters are appended after this builder's own, matching where their
            // placeholders land in the string.
            paramsList.addAll(Lists.newArrayList(orQuery.getWhereParams()));
        }

        Query q = Query.select(fields);
        // With no clauses anywhere the query has only its select list and no where clause, so it
        // matches every row.
        if (builder != null) {
            q.setWhereClause("(" + builder.toString() + ")");
            q.setWhereParams(paramsList.toArray());
        }
        return q;
    }

}
