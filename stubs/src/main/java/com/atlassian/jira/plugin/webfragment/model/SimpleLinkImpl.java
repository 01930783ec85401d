// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.plugin.webfragment.model;

import java.util.Map;

public class SimpleLinkImpl implements SimpleLink {
    private final String id;
    private final String label;
    private final String title;
    private final String styleClass;
    private final Map<String, String> params;
    private final String url;
    private final String accessKey;
    private final Integer weight;

    public SimpleLinkImpl(String id, String label, String title, String iconUrl, String styleClass, String url, String accessKey) {
        this(id, label, title, iconUrl, styleClass, null, url, accessKey);
    }

    public SimpleLinkImpl(String id, String label, String title, String iconUrl, String styleClass, Map<String, String> params, String url,
                          String accessKey) {
        this(id, label, title, iconUrl, styleClass, params, url, accessKey, null);
    }

    /**
     * The iconUrl argument is dropped and there is no icon getter, unlike the host's class, which
     * keeps the icon URL and returns it.
     */
    public SimpleLinkImpl(String id, String label, String title, String iconUrl, String styleClass, Map<String, String> params, String url,
                          String accessKey, Integer weight) {
        this.id = id;
        this.label = label;
        this.title = title;
        this.styleClass = styleClass;
        this.params = params;
        this.url = url;
        this.accessKey = accessKey;
        this.weight = weight;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getTitle() {
        return title;
    }

    public String getStyleClass() {
        return styleClass;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public String getUrl() {
        return url;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public Integer getWeight() {
        return weight;
    }
}
