// Stand-in for the host's plug-in framework (Jira is not available here): a module shown at a
// location (web item, section, panel, link factory) or in a page (web resource) under the
// conditions of its element: <condition class> with <param>s, <conditions type="AND|OR">, and
// invert="true" on either. A condition's class is created with the plug-in's components.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.model.WebLabel;
import com.atlassian.webresource.spi.condition.QueryParams;
import com.atlassian.webresource.spi.condition.UrlBuilder;
import com.atlassian.webresource.spi.condition.UrlReadingCondition;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.dom4j.Element;

public abstract class AbstractWebFragmentModuleDescriptor<T> extends AbstractModuleDescriptor<T> {
    private final Map<Element, Object> conditions = new HashMap<>();
    private final Map<String, String> params = new LinkedHashMap<>();
    private String pluginKey;
    private String location;
    private int weight;
    private WebLabel webLabel;
    private Element element;

    protected AbstractWebFragmentModuleDescriptor(ModuleFactory moduleFactory) {
        super(moduleFactory);
    }

    @Override
    public void init(Plugin plugin, Element element) throws PluginParseException {
        super.init(plugin, element);
        this.element = element;
        pluginKey = plugin.getKey();
        location = element.attributeValue("location", element.attributeValue("section"));
        weight = Integer.parseInt(element.attributeValue("weight", "1000"));
        webLabel = element.element("label") == null ? null : new WebLabel(element.element("label").attributeValue("key"));
        params.putAll(params(element));
        // Conditions are created here during init. The framework builds them only when the module
        // is enabled, so components the plug-in declares can be injected into them.
        createConditions(element);
    }

    private void createConditions(Element parent) {
        for (Element child : parent.elements()) {
            if ("condition".equals(child.getName())) {
                @SuppressWarnings({"unchecked", "rawtypes"})
                Object condition = moduleFactory.createModule(child.attributeValue("class"), (ModuleDescriptor) this);
                if (condition instanceof Condition) {
                    ((Condition) condition).init(params(child));
                } else {
                    ((UrlReadingCondition) condition).init(params(child));
                }
                conditions.put(child, condition);
            } else if ("conditions".equals(child.getName())) {
                createConditions(child);
            }
        }
    }

    private static Map<String, String> params(Element element) {
        Map<String, String> params = new LinkedHashMap<>();
        for (Element param : element.elements("param")) {
            params.put(param.attributeValue("name"), param.attributeValue("value", param.getTextTrim()));
        }
        return params;
    }

    /**
     * All conditions of the element hold in this context.
     */
    public boolean shouldDisplay(Map<String, Object> context) {
        return element.elements().stream().filter(e -> e.getName().startsWith("condition")).allMatch(e -> holds(e, context));
    }

    private boolean holds(Element element, Map<String, Object> context) {
        boolean result;
        if ("conditions".equals(element.getName())) {
            boolean or = "OR".equalsIgnoreCase(element.attributeValue("type"));
            result = !or;
            for (Element child : element.elements()) {
                if (child.getName().startsWith("condition")) {
                    result = or ? result || holds(child, context) : result && holds(child, context);
                }
            }
        } else if (conditions.get(element) instanceof UrlReadingCondition) {
            UrlReadingCondition condition = (UrlReadingCondition) conditions.get(element);
            UrlBuilder url = new UrlBuilder();
            condition.addToUrl(url);
            result = condition.shouldDisplay(QueryParams.of(url.getQueryParams()));
        } else {
            result = ((Condition) conditions.get(element)).shouldDisplay(context);
        }
        return result != "true".equals(element.attributeValue("invert"));
    }

    public String getCompleteKey() {
        return pluginKey + ":" + getKey();
    }

    public String getLocation() {
        return location;
    }

    public int getWeight() {
        return weight;
    }

    public WebLabel getWebLabel() {
        return webLabel;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
