// Stand-in for the host (Jira is not available here): the HTTP request the current thread serves,
// set by the stand-in's screens.
package com.atlassian.jira.web;

import javax.servlet.http.HttpServletRequest;

public final class ExecutingHttpRequest {
    private static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private ExecutingHttpRequest() {
    }

    public static HttpServletRequest get() {
        return REQUEST.get();
    }

    public static void set(HttpServletRequest request) {
        if (request == null) {
            REQUEST.remove();
        } else {
            REQUEST.set(request);
        }
    }
}
