// Stand-in for the host (Jira is not available here): the parameters every Velocity view of the
// host gets.
package com.atlassian.jira.util;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.web.ExecutingHttpRequest;
import com.opensymphony.util.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class JiraVelocityUtils {
    private JiraVelocityUtils() {
    }

    public static Map<String, Object> getDefaultVelocityParams(JiraAuthenticationContext authenticationContext) {
        Map<String, Object> params = new HashMap<>();
        params.put("i18n", authenticationContext.getI18nHelper());
        params.put("authcontext", authenticationContext);
        params.put("textutils", new TextUtils());
        params.put("req", ExecutingHttpRequest.get());
        params.put("baseurl", ExecutingHttpRequest.get() == null ? "" : ExecutingHttpRequest.get().getContextPath());
        return params;
    }
}
