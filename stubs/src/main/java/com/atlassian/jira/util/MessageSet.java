// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.util;

import java.util.Set;

public interface MessageSet {
    void addErrorMessage(String message);

    Set<String> getErrorMessages();

    boolean hasAnyErrors();

    void addMessageSet(MessageSet other);
}
