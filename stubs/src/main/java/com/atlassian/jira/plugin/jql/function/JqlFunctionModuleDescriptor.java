// Stand-in for the host (Jira is not available here): a jql-function module of the plug-in's
// descriptor, its texts from the plug-in's i18n resource.
package com.atlassian.jira.plugin.jql.function;

import com.atlassian.jira.util.I18nHelper;

public class JqlFunctionModuleDescriptor {
    private final String completeKey;
    private final String functionName;
    private final boolean list;
    private final I18nHelper i18n;

    public JqlFunctionModuleDescriptor(String completeKey, String functionName, boolean list, I18nHelper i18n) {
        this.completeKey = completeKey;
        this.functionName = functionName;
        this.list = list;
        this.i18n = i18n;
    }

    public String getCompleteKey() {
        return completeKey;
    }

    public String getFunctionName() {
        return functionName;
    }

    public boolean isList() {
        return list;
    }

    public I18nHelper getI18nBean() {
        return i18n;
    }
}
