// Stand-in for the host's plug-in framework (Jira is not available here): a <web-panel location>
// whose module renders its Velocity <resource name="view"> with the context its
// <context-provider class> gives (or the caller's), over the host's default Velocity params.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.standin.VelocityViews;
import com.atlassian.jira.util.JiraVelocityUtils;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.plugin.web.model.WebPanel;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class WebPanelModuleDescriptor extends AbstractWebFragmentModuleDescriptor<WebPanel> {
    private final JiraAuthenticationContext authenticationContext;
    private ContextProvider contextProvider;
    private String view;

    public WebPanelModuleDescriptor(ModuleFactory moduleFactory, JiraAuthenticationContext authenticationContext) {
        super(moduleFactory);
        this.authenticationContext = authenticationContext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        for (Element resource : element.elements("resource")) {
            if ("view".equals(resource.attributeValue("name"))) {
                view = resource.attributeValue("location");
            }
        }
        Element provider = element.element("context-provider");
        if (provider != null) {
            contextProvider = (ContextProvider) moduleFactory.createModule(provider.attributeValue("class"), (com.atlassian.plugin.ModuleDescriptor) this);
            // Here the context provider's init always gets an empty map, so params written in the
            // descriptor never reach it; the framework passes it the element's params.
            contextProvider.init(Map.of());
        }
    }

    @Override
    public WebPanel getModule() {
        return context -> {
            Map<String, Object> viewContext = new HashMap<>(JiraVelocityUtils.getDefaultVelocityParams(authenticationContext));
            Map<String, Object> given = contextProvider == null ? context : contextProvider.getContextMap(new HashMap<>(context));
            if (given != null) {
                viewContext.putAll(given);
            }
            // The view is always rendered as Velocity here; the framework picks a web panel
            // renderer by the type of the view resource.
            return VelocityViews.render(view, viewContext);
        };
    }
}
