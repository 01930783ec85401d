// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.plugin.webfragment.model;

import java.util.Map;

public interface SimpleLink {
    String getId();

    String getLabel();

    String getTitle();

    String getStyleClass();

    Map<String, String> getParams();

    String getUrl();

    String getAccessKey();

    Integer getWeight();
}
