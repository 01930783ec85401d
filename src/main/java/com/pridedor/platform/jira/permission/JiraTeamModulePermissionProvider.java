/*
 * Builds team permissions from the plugin framework. Each enabled
 * TeamPermissionHandlerModuleDescriptor becomes one JiraModulePermission, which forwards its key,
 * name, description, weight and ordering to that descriptor. The descriptors are asked of
 * PluginAccessor on every call with nothing cached, so enabling or disabling a module changes the
 * next result.
 */
package com.pridedor.platform.jira.permission;

import com.atlassian.plugin.PluginAccessor;
import com.google.common.collect.Lists;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.security.ModulePermission;
import com.pridedor.team.api.permission.TeamModulePermissionProvider;
import com.pridedor.team.service.permission.TeamPermissionHandlerModuleDescriptor;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class JiraTeamModulePermissionProvider implements TeamModulePermissionProvider {
    private final I18nResources resources;
    private final PluginAccessor pluginAccessor;
    
    public JiraTeamModulePermissionProvider(I18nResources resources, PluginAccessor pluginAccessor) {
        this.resources = resources;
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public List<ModulePermission> getTeamPermissions() {
        List<ModulePermission> permissions = Lists.newArrayList();
        // Only enabled descriptors are returned. When none are enabled, the result is an empty
        // list.
        for (TeamPermissionHandlerModuleDescriptor teamModulePermission : pluginAccessor.getEnabledModuleDescriptorsByClass(TeamPermissionHandlerModuleDescriptor.class)) {
            permissions.add(new JiraModulePermission(teamModulePermission));
        }
        return permissions;
    }

    class JiraModulePermission implements ModulePermission {
        private TeamPermissionHandlerModuleDescriptor permission;

        public JiraModulePermission(TeamPermissionHandlerModuleDescriptor permission) {
            this.permission = permission;
        }

        @Override
        public String getKey() {
            return permission.getKey();
        }

        @Override
        public String getName() {
            return permission.getName();
        }

        @Override
        public String getDescription() {
            return permission.getDescription();
        }

        @Override
        public int getWeight() {
            return permission.getWeight();
        }

        /**
         * Delegates to the descriptors' own ordering. Because of the cast, comparing against any
         * ModulePermission of another class throws ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
            return permission.compareTo(((JiraModulePermission) o).permission);
        }
    }
}
