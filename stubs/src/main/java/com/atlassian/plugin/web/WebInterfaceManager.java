// Stand-in for the host's web interface manager (Jira is not available here): the enabled web
// sections, items and panels of a location, by weight; the displayable ones are those whose
// conditions hold in the given context (with the logged-in user as "user" when it names none).
package com.atlassian.plugin.web;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.web.descriptors.AbstractWebFragmentModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebPanelModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebSectionModuleDescriptor;
import com.atlassian.plugin.web.model.WebPanel;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * This is a concrete class here, while in the plug-in framework WebInterfaceManager is an
 * interface, with DefaultWebInterfaceManager as the implementation.
 */
public class WebInterfaceManager {
    private final PluginAccessor pluginAccessor;
    private final JiraAuthenticationContext authenticationContext;

    public WebInterfaceManager(PluginAccessor pluginAccessor, JiraAuthenticationContext authenticationContext) {
        this.pluginAccessor = pluginAccessor;
        this.authenticationContext = authenticationContext;
    }

    public List<WebSectionModuleDescriptor> getDisplayableSections(String location, Map<String, Object> context) {
        return displayable(WebSectionModuleDescriptor.class, location, context);
    }

    public List<WebItemModuleDescriptor> getDisplayableItems(String section, Map<String, Object> context) {
        return displayable(WebItemModuleDescriptor.class, section, context);
    }

    public List<WebPanelModuleDescriptor> getDisplayableWebPanelDescriptors(String location, Map<String, Object> context) {
        return displayable(WebPanelModuleDescriptor.class, location, context);
    }

    public List<WebPanel> getWebPanels(String location) {
        return at(WebPanelModuleDescriptor.class, location).stream().map(WebPanelModuleDescriptor::getModule).collect(Collectors.toList());
    }

    /**
     * This method is public here but is not part of the framework's WebInterfaceManager interface.
     * It is the single path that all three getDisplayable methods share.
     */
    public <D extends AbstractWebFragmentModuleDescriptor<?>> List<D> displayable(Class<D> type, String location, Map<String, Object> context) {
        Map<String, Object> conditionContext = new HashMap<>(context);
        conditionContext.putIfAbsent("user", authenticationContext.getLoggedInUser());
        return at(type, location).stream().filter(d -> d.shouldDisplay(conditionContext)).collect(Collectors.toList());
    }

    private <D extends AbstractWebFragmentModuleDescriptor<?>> List<D> at(Class<D> type, String location) {
        return pluginAccessor.getEnabledModuleDescriptorsByClass(type).stream().filter(d -> location.equals(d.getLocation()))
                .sorted(Comparator.comparingInt(AbstractWebFragmentModuleDescriptor::getWeight)).collect(Collectors.toList());
    }
}
