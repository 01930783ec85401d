// Stand-in for the host's plug-in framework (Jira is not available here): a web item's link, its
// URL a Velocity template rendered against the fragment's context.
package com.atlassian.plugin.web.model;

import com.atlassian.jira.standin.VelocityViews;

import java.util.Map;

public class WebLink {
    private final String id;
    private final String url;
    private final String accessKey;

    public WebLink(String id, String url, String accessKey) {
        this.id = id;
        this.url = url;
        this.accessKey = accessKey;
    }

    public String getId() {
        return id;
    }

    public String getRenderedUrl(Map<String, Object> context) {
        return VelocityViews.renderText(url, context);
    }

    public String getAccessKey(Map<String, Object> context) {
        return accessKey == null ? null : VelocityViews.renderText(accessKey, context);
    }
}
