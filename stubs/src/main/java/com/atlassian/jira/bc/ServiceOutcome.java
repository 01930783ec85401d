// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.bc;

public interface ServiceOutcome<T> extends ServiceResult {
    T getReturnedValue();

    default T get() {
        return getReturnedValue();
    }
}
