// Stand-in for the host's plug-in framework (Jira is not available here): a <web-section
// location>; its items' section is "location/key".
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.module.ModuleFactory;

public class WebSectionModuleDescriptor extends AbstractWebFragmentModuleDescriptor<Void> {
    public WebSectionModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    @Override
    public Void getModule() {
        return null;
    }
}
