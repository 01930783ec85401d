// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.bc;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

/**
 * Validity depends only on the error collection, so from can return a value alongside errors, and
 * error leaves the value null.
 */
public class ServiceOutcomeImpl<T> extends ServiceResultImpl implements ServiceOutcome<T> {
    private final T value;

    public ServiceOutcomeImpl(ErrorCollection errorCollection) {
        this(errorCollection, null);
    }

    public ServiceOutcomeImpl(ErrorCollection errorCollection, T value) {
        super(errorCollection);
        this.value = value;
    }

    public static <T> ServiceOutcomeImpl<T> ok(T value) {
        return new ServiceOutcomeImpl<>(new SimpleErrorCollection(), value);
    }

    @SuppressWarnings("rawtypes")
    public static ServiceOutcomeImpl from(ErrorCollection errorCollection) {
        return new ServiceOutcomeImpl<>(errorCollection, null);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static ServiceOutcomeImpl from(ErrorCollection errorCollection, Object value) {
        return new ServiceOutcomeImpl<>(errorCollection, value);
    }

    public static <T> ServiceOutcomeImpl<T> error(String message, ErrorCollection.Reason reason) {
        ErrorCollection errors = new SimpleErrorCollection();
        errors.addErrorMessage(message, reason);
        return from(errors);
    }

    public T getReturnedValue() {
        return value;
    }
}
