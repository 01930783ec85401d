// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.plugin.web.model;

import java.util.Map;

public interface WebPanel {
    String getHtml(Map<String, Object> context);
}
