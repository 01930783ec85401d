// Stand-in for the host's plug-in framework (Jira is not available here): only the members the
// plug-in calls.
package com.atlassian.plugin;

/**
 * One module that a plug-in's descriptor declares, of a module type the host knows.
 */
public interface ModuleDescriptor<T> {
    String getKey();

    T getModule();
}
