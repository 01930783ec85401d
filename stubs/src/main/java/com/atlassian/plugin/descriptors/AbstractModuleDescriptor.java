// Stand-in for the host's plug-in framework (Jira is not available here): only the members the
// plug-in calls.
package com.atlassian.plugin.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;

import org.dom4j.Element;

/**
 * A module read from its element in the plug-in descriptor: its key and module class.
 */
public abstract class AbstractModuleDescriptor<T> implements ModuleDescriptor<T> {
    protected final ModuleFactory moduleFactory;
    protected String moduleClassName;
    private String key;

    protected AbstractModuleDescriptor(ModuleFactory moduleFactory) {
        this.moduleFactory = moduleFactory;
    }

    public void init(Plugin plugin, Element element) throws PluginParseException {
        key = element.attributeValue("key");
        if (key == null) {
            throw new PluginParseException("A " + element.getName() + " module of " + plugin.getKey() + " has no key");
        }
        moduleClassName = element.attributeValue("class");
    }

    @Override
    public String getKey() {
        return key;
    }
}
