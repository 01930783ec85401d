// Stand-in for the host (Jira is not available here): a <simple-link-factory section class>
// whose module, created with the plug-in's components, gives links of that section.
package com.atlassian.jira.plugin.webfragment.descriptors;

import com.atlassian.jira.plugin.webfragment.SimpleLinkFactory;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.web.descriptors.AbstractWebFragmentModuleDescriptor;

public class SimpleLinkFactoryModuleDescriptor extends AbstractWebFragmentModuleDescriptor<SimpleLinkFactory> {
    private SimpleLinkFactory factory;

    public SimpleLinkFactoryModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    public String getSection() {
        return getLocation();
    }

    @Override
    public synchronized SimpleLinkFactory getModule() {
        if (factory == null) {
            factory = moduleFactory.createModule(moduleClassName, this);
            factory.init(this);
        }
        return factory;
    }
}
