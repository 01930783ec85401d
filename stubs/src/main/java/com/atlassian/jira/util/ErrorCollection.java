// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface ErrorCollection {
    enum Reason { NOT_FOUND, NOT_LOGGED_IN, FORBIDDEN, VALIDATION_FAILED, CONFLICT, SERVER_ERROR }

    void addError(String field, String message);

    void addError(String field, String message, Reason reason);

    void addErrorMessage(String message);

    void addErrorMessage(String message, Reason reason);

    void addErrorCollection(ErrorCollection errors);

    void addReason(Reason reason);

    Map<String, String> getErrors();

    Collection<String> getErrorMessages();

    Set<Reason> getReasons();

    boolean hasAnyErrors();
}
