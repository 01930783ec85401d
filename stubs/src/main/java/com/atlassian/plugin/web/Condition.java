// Stand-in for the host's plug-in framework (Jira is not available here): a condition of a web
// fragment, created with the plug-in's components and given the params of its element.
package com.atlassian.plugin.web;

import com.atlassian.plugin.PluginParseException;

import java.util.Map;

public interface Condition {
    void init(Map<String, String> params) throws PluginParseException;

    boolean shouldDisplay(Map<String, Object> context);
}
