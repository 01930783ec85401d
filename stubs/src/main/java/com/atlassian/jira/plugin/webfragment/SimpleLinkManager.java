// Stand-in for the host's simple link manager (Jira is not available here): the links of a
// section for a user, by weight: its displayable web items (label in the user's texts, URL
// rendered against the helper's context) and the links of its displayable link factories.
package com.atlassian.jira.plugin.webfragment;

import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.plugin.webfragment.model.SimpleLinkImpl;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.web.WebInterfaceManager;
import com.atlassian.plugin.web.descriptors.AbstractWebFragmentModuleDescriptor;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleLinkManager {
    private final WebInterfaceManager webInterfaceManager;
    private final JiraAuthenticationContext authenticationContext;

    public SimpleLinkManager(WebInterfaceManager webInterfaceManager, JiraAuthenticationContext authenticationContext) {
        this.webInterfaceManager = webInterfaceManager;
        this.authenticationContext = authenticationContext;
    }

    public List<SimpleLink> getLinksForSection(String section, ApplicationUser user, JiraHelper helper) {
        Map<String, Object> context = new HashMap<>(helper.getContextParams());
        context.put("user", user);
        context.put("helper", helper);
        List<AbstractWebFragmentModuleDescriptor<?>> fragments = new ArrayList<>(webInterfaceManager.getDisplayableItems(section, context));
        fragments.addAll(webInterfaceManager.displayable(SimpleLinkFactoryModuleDescriptor.class, section, context));
        fragments.sort(Comparator.comparingInt(AbstractWebFragmentModuleDescriptor::getWeight));
        List<SimpleLink> links = new ArrayList<>();
        for (AbstractWebFragmentModuleDescriptor<?> fragment : fragments) {
            if (fragment instanceof WebItemModuleDescriptor) {
                WebItemModuleDescriptor item = (WebItemModuleDescriptor) fragment;
                String label = authenticationContext.getI18nHelper().getText(item.getWebLabel().getKey());
                // The label also serves as the title and the icon is always null, whereas the host
                // takes the title from the item's tooltip and the icon from the item itself.
                links.add(new SimpleLinkImpl(item.getLink().getId(), label, label, null, item.getStyleClass(), item.getParams(),
                        item.getLink().getRenderedUrl(context), item.getLink().getAccessKey(context), item.getWeight()));
            } else {
                links.addAll(((SimpleLinkFactoryModuleDescriptor) fragment).getModule().getLinks(user, context));
            }
        }
        return links;
    }
}
