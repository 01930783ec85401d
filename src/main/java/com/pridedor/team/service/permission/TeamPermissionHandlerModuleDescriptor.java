/*
 * Describes a team permission handler module declared in plugin XML. init reads name, description
 * and weight attributes. getName and getDescription translate the first two through i18n, and
 * getWeight parses the third into the value that getOrder and compareTo sort by. The four-argument
 * constructor sets these fields directly and installs a module factory whose createModule returns
 * null, so getModule on such a descriptor yields null.
 */
package com.pridedor.team.service.permission;

import com.atlassian.jira.plugin.OrderableModuleDescriptor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.descriptors.AbstractModuleDescriptor;
import com.atlassian.plugin.module.ModuleFactory;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.team.rest.v2.permission.TeamPermissionBean;

import javax.annotation.Nonnull;

import org.dom4j.Element;

public class TeamPermissionHandlerModuleDescriptor extends AbstractModuleDescriptor<TeamPermissionBean> implements OrderableModuleDescriptor, Comparable {

    private final I18nResources i18nResources;

    private String permissionName;
    private String permissionDescription;
    private String permissionWeightString;

    public TeamPermissionHandlerModuleDescriptor(I18nResources i18nResources, String permissionName, String permissionDescription, String permissionWeightString) {
        super(new ModuleFactory() {
            @Override
            public <T> T createModule(String name, ModuleDescriptor<T> moduleDescriptor) throws PluginParseException {
                return null;
            }
        });
        this.i18nResources = i18nResources;
        this.permissionName = permissionName;
        this.permissionDescription = permissionDescription;
        this.permissionWeightString = permissionWeightString;
    }

    public TeamPermissionHandlerModuleDescriptor(ModuleFactory moduleFactory, I18nResources i18nResources) {
        super(moduleFactory);
        this.i18nResources = i18nResources;
    }

    @Override
    public TeamPermissionBean getModule() {
        return moduleFactory.createModule(moduleClassName, this);
    }

    @Override
    public void init(@Nonnull Plugin plugin, @Nonnull Element element) throws PluginParseException {
        // The base descriptor parses the element first. dom4j's attributeValue returns null for an
        // absent attribute, so a missing attribute leaves its field null.
        super.init(plugin, element);
        permissionName = element.attributeValue("name");
        permissionDescription = element.attributeValue("description");
        permissionWeightString = element.attributeValue("weight");
    }

    public String getName() {
        // The stored attribute is used as an i18n key and translated on each call, not once at
        // init.
        return i18nResources.getText(permissionName);
    }

    public String getDescription() {
        return i18nResources.getText(permissionDescription);
    }

    public int getWeight() {
        try {
            // A null or non-numeric weight such as "abc" makes Integer.valueOf throw, and the
            // weight falls back to 0. A weight of "10" gives 10.
            return Integer.valueOf(permissionWeightString);
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    @Override
    public int compareTo(Object o) {
        // The argument must be an OrderableModuleDescriptor, or the cast throws
        // ClassCastException. Weights 5 and 12 give -7, so the lower weight sorts first.
        OrderableModuleDescriptor or = (OrderableModuleDescriptor) o;
        return this.getOrder() - or.getOrder();
    }

    @Override
    public int getOrder() {
        return this.getWeight();
    }
}
