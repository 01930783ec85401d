// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.plugin.web.model;

public class WebLabel {
    private final String key;

    public WebLabel(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
