// Stand-in for the host's plug-in framework (Jira is not available here): only the members the
// plug-in calls.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
    public PluginParseException(String message) {
        super(message);
    }
}
