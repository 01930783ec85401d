// Stand-in for the host (Jira is not available here): a field compared with a value; numbers
// compare by their long value.
package org.ofbiz.core.entity;

import java.util.Collection;
import java.util.stream.Collectors;

public class EntityExpr extends EntityCondition {
    private final String field;
    private final EntityOperator operator;
    private final Object value;

    public EntityExpr(String field, EntityOperator operator, Object value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public boolean matches(GenericValue row) {
        return operator.test(normal(row.get(field)), value instanceof Collection
                ? ((Collection<?>) value).stream().map(EntityExpr::normal).collect(Collectors.toList()) : normal(value));
    }

    static Object normal(Object value) {
        return value instanceof Number ? (Object) ((Number) value).longValue() : value;
    }
}
