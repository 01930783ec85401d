// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface Message {
    String getKey();

    Serializable[] getArguments();
}
