// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects field errors by field name, where a later message for a field replaces the earlier one,
 * plus general messages and reasons; reasons alone do not count as errors.
 */
public class SimpleErrorCollection implements ErrorCollection {
    private final Map<String, String> errors = new LinkedHashMap<>();
    private final Collection<String> errorMessages = new ArrayList<>();
    private final Set<Reason> reasons = new LinkedHashSet<>();

    public void addError(String field, String message) {
        errors.put(field, message);
    }

    public void addError(String field, String message, Reason reason) {
        addError(field, message);
        addReason(reason);
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    public void addErrorMessage(String message, Reason reason) {
        addErrorMessage(message);
        addReason(reason);
    }

    public void addErrorCollection(ErrorCollection other) {
        errors.putAll(other.getErrors());
        errorMessages.addAll(other.getErrorMessages());
        reasons.addAll(other.getReasons());
    }

    public void addReason(Reason reason) {
        if (reason != null) {
            reasons.add(reason);
        }
    }

    public Map<String, String> getErrors() {
        return errors;
    }

    public Collection<String> getErrorMessages() {
        return errorMessages;
    }

    public Set<Reason> getReasons() {
        return reasons;
    }

    public boolean hasAnyErrors() {
        return !errors.isEmpty() || !errorMessages.isEmpty();
    }

    public String toString() {
        return "Errors: " + errors + ", messages: " + errorMessages;
    }
}
