// Stand-in for the host's pocketknife querydsl API (Jira is not available here): querydsl query and DML factory bound to one transaction's connection.
package com.atlassian.pocketknife.api.querydsl;

import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.sql.RelationalPath;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLDeleteClause;
import com.querydsl.sql.dml.SQLInsertClause;
import com.querydsl.sql.dml.SQLUpdateClause;

public interface DatabaseConnection {
    <T> SQLQuery<T> select(Expression<T> expression);

    SQLQuery<Tuple> select(Expression<?>... expressions);

    SQLInsertClause insert(RelationalPath<?> entity);

    SQLUpdateClause update(RelationalPath<?> entity);

    SQLDeleteClause delete(RelationalPath<?> entity);
}
