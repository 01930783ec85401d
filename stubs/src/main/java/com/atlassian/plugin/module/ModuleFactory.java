// Stand-in for the host's plug-in framework (Jira is not available here): only the members the
// plug-in calls.
package com.atlassian.plugin.module;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginParseException;

/**
 * Creates the instance of a module's class.
 */
public interface ModuleFactory {
    <T> T createModule(String name, ModuleDescriptor<T> moduleDescriptor) throws PluginParseException;
}
