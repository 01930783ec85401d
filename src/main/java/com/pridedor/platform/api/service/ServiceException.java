/*
 * Unchecked exception holding an ErrorCollection, so it needs no throws clause and carries its
 * reason up the call stack with it.
 */
package com.pridedor.platform.api.service;

import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

/**
 * A service failure that carries its errors up to the REST layer, where it becomes an error
 * response.
 */
public class ServiceException extends RuntimeException {
    private final ErrorCollection errorCollection;

    public ServiceException(ErrorCollection errorCollection) {
        // String.valueOf makes the message "null" when the collection is null rather than failing
        // here.
        super(String.valueOf(errorCollection));
        this.errorCollection = errorCollection;
    }

    public ServiceException(String message, ErrorCollection.Reason reason) {
        super(message);
        this.errorCollection = new SimpleErrorCollection();
        this.errorCollection.addErrorMessage(message, reason);
    }

    /**
     * A null value throws with VALIDATION_FAILED, which RestUtil.statusOf maps to 400; a non-null
     * value comes back unchanged.
     */
    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new ServiceException("Missing request body", ErrorCollection.Reason.VALIDATION_FAILED);
        }
        return value;
    }

    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }
}
