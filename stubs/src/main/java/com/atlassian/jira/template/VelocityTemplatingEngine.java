// Stand-in for the host's template engine (Jira is not available here): renders the plug-in's
// Velocity templates from the class path, with the host's $textutils for escaping.
package com.atlassian.jira.template;

import com.atlassian.jira.standin.VelocityViews;
import com.opensymphony.util.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class VelocityTemplatingEngine {
    public String render(String location, Map<String, ?> parameters) {
        Map<String, Object> context = new HashMap<>(parameters);
        context.put("textutils", new TextUtils());
        return VelocityViews.render(location, context, false);
    }
}
