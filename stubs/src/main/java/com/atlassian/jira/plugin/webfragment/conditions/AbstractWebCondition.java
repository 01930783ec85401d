// Stand-in for the host (Jira is not available here): a web condition on the context's user and
// helper (a helper over the context's request when it holds none).
package com.atlassian.jira.plugin.webfragment.conditions;

import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.Condition;

import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public abstract class AbstractWebCondition implements Condition {
    @Override
    public void init(Map<String, String> params) {
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        Object helper = context.get("helper");
        return shouldDisplay((ApplicationUser) context.get("user"),
                helper instanceof JiraHelper ? (JiraHelper) helper : new JiraHelper((HttpServletRequest) context.get("request")));
    }

    public abstract boolean shouldDisplay(ApplicationUser user, JiraHelper jiraHelper);
}
