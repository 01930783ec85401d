// Stand-in for the host's plug-in framework (Jira is not available here): a <web-item section>
// with its <label key>, <link linkId> and <styleClass>.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.web.model.WebLink;

import org.dom4j.Element;

/**
 * This is a concrete class here, while in the framework WebItemModuleDescriptor is an interface,
 * with DefaultWebItemModuleDescriptor as the implementation.
 */
public class WebItemModuleDescriptor extends AbstractWebFragmentModuleDescriptor<Void> {
    private WebLink link;
    private String styleClass;

    public WebItemModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        Element linkElement = element.element("link");
        link = new WebLink(linkElement.attributeValue("linkId", getKey()), linkElement.getTextTrim(), linkElement.attributeValue("accessKey"));
        styleClass = element.elementTextTrim("styleClass");
    }

    public String getSection() {
        return getLocation();
    }

    public WebLink getLink() {
        return link;
    }

    public String getStyleClass() {
        return styleClass;
    }

    @Override
    public Void getModule() {
        return null;
    }
}
