// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.jira.util.I18nHelper;

public abstract class AbstractJqlFunction implements JqlFunction {
    private JqlFunctionModuleDescriptor moduleDescriptor;

    public void init(JqlFunctionModuleDescriptor moduleDescriptor) {
        this.moduleDescriptor = moduleDescriptor;
    }

    public String getFunctionName() {
        return moduleDescriptor.getFunctionName();
    }

    public boolean isList() {
        return moduleDescriptor.isList();
    }

    protected I18nHelper getI18n() {
        return moduleDescriptor.getI18nBean();
    }
}
