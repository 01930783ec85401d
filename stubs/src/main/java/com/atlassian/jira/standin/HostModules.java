// Stand-in for the host (Jira is not available here): loads the plug-in descriptor's host modules,
// as the host does when it enables the plug-in: custom field types (created with their
// dependencies injected), custom field searchers (one made for each field) and JQL functions.
package com.atlassian.jira.standin;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.jql.operand.JqlOperandResolver;
import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;
import com.atlassian.jira.plugin.customfield.CustomFieldTypeModuleDescriptor;
import com.atlassian.jira.plugin.jql.function.JqlFunction;
import com.atlassian.jira.plugin.jql.function.JqlFunctionModuleDescriptor;
import com.atlassian.jira.template.VelocityTemplatingEngine;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.w3c.dom.Element;

final class HostModules {
    private HostModules() {
    }

    static void load(Element plugin, AutowireCapableBeanFactory beans) throws ClassNotFoundException {
        String pluginKey = plugin.getAttribute("key");
        CustomFieldManager customFieldManager = beans.getBean(CustomFieldManager.class);
        VelocityTemplatingEngine templatingEngine = beans.getBean(VelocityTemplatingEngine.class);
        for (Element module : JiraStandIn.elements(plugin, "customfield-type")) {
            CustomFieldType<?, ?> type = (CustomFieldType<?, ?>) beans.createBean(Class.forName(module.getAttribute("class")));
            type.init(new CustomFieldTypeModuleDescriptor(pluginKey + ":" + module.getAttribute("key"), templates(module), templatingEngine));
            customFieldManager.addCustomFieldType(type);
        }
        for (Element module : JiraStandIn.elements(plugin, "customfield-searcher")) {
            Class<?> searcherClass = Class.forName(module.getAttribute("class"));
            Set<String> validTypes = new HashSet<>();
            for (Element type : JiraStandIn.elements(module, "valid-customfield-type")) {
                validTypes.add(type.getAttribute("package") + ":" + type.getAttribute("key"));
            }
            customFieldManager.addCustomFieldSearcher(new CustomFieldSearcherModuleDescriptor(pluginKey + ":" + module.getAttribute("key"),
                    templates(module), templatingEngine, () -> (CustomFieldSearcher) beans.createBean(searcherClass), validTypes));
        }
        I18nHelper i18n = new I18nHelper(beans.getBean(I18nResolver.class));
        JqlOperandResolver operandResolver = beans.getBean(JqlOperandResolver.class);
        for (Element module : JiraStandIn.elements(plugin, "jql-function")) {
            JqlFunction function = (JqlFunction) beans.createBean(Class.forName(module.getAttribute("class")));
            boolean list = JiraStandIn.elements(module, "list").stream().anyMatch(e -> Boolean.parseBoolean(e.getTextContent().trim()));
            function.init(new JqlFunctionModuleDescriptor(pluginKey + ":" + module.getAttribute("key"),
                    JiraStandIn.elements(module, "fname").get(0).getTextContent().trim(), list, i18n));
            operandResolver.registerFunction(function);
        }
    }

    private static Map<String, String> templates(Element module) {
        Map<String, String> templates = new HashMap<>();
        for (Element resource : JiraStandIn.elements(module, "resource")) {
            // Only velocity resources are kept, so a module's other resources, which Jira's module
            // descriptors also hold, are not passed on.
            if ("velocity".equals(resource.getAttribute("type"))) {
                templates.put(resource.getAttribute("name"), resource.getAttribute("location"));
            }
        }
        return templates;
    }
}
