// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package org.ofbiz.core.entity;

import java.util.Collection;
import java.util.Objects;
import java.util.function.BiPredicate;

public final class EntityOperator {
    public static final EntityOperator EQUALS = new EntityOperator((value, operand) -> Objects.equals(value, operand));
    public static final EntityOperator IN = new EntityOperator((value, operand) -> ((Collection<?>) operand).contains(value));

    private final BiPredicate<Object, Object> test;

    private EntityOperator(BiPredicate<Object, Object> test) {
        this.test = test;
    }

    boolean test(Object value, Object operand) {
        return test.test(value, operand);
    }
}
