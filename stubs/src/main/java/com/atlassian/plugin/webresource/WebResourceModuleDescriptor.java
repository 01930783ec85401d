// Stand-in for the host's plug-in framework (Jira is not available here): a <web-resource> with
// its <context>s, its <resource type="download" name location>s and its conditions.
package com.atlassian.plugin.webresource;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.web.descriptors.AbstractWebFragmentModuleDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class WebResourceModuleDescriptor extends AbstractWebFragmentModuleDescriptor<Void> {
    private final List<String> contexts = new ArrayList<>();
    private final Map<String, String> locations = new LinkedHashMap<>();

    public WebResourceModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        element.elements("context").forEach(context -> contexts.add(context.getTextTrim()));
        element.elements("resource").stream().filter(r -> "download".equals(r.attributeValue("type")))
                .forEach(r -> locations.put(r.attributeValue("name"), r.attributeValue("location")));
    }

    public List<String> getContexts() {
        return contexts;
    }

    public Set<String> getResourceNames() {
        return locations.keySet();
    }

    /**
     * The class path location of a download resource; null when there is none of that name.
     */
    public String getResourceLocation(String name) {
        return locations.get(name);
    }

    @Override
    public Void getModule() {
        return null;
    }
}
