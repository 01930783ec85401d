// Stand-in for the host (Jira is not available here): the request of a web fragment and the
// context its conditions and templates read (one map per helper, "request" in it).
package com.atlassian.jira.plugin.webfragment.model;

import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public class JiraHelper {
    private final HttpServletRequest request;
    private final Map<String, Object> contextParams = new HashMap<>();

    public JiraHelper(HttpServletRequest request) {
        this.request = request;
        contextParams.put("request", request);
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public Map<String, Object> getContextParams() {
        return contextParams;
    }
}
