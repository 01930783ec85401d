/*
 * Supplies a fixed list of three team permissions, each built from a permission key, two message
 * keys and a weight. The inner WorldModulePermission keeps those keys and looks up the name and
 * description through the injected I18nResources on every getter call. The text therefore comes
 * from the lookup when it is read, not when the list is built.
 */
package com.pridedor.platform.cloud.team.permission;

import com.google.common.collect.Lists;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.security.ModulePermission;
import com.pridedor.team.api.permission.TeamModulePermissionProvider;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TempoWorldTeamModulePermissionProvider implements TeamModulePermissionProvider {
    private final I18nResources resources;

    @Autowired
    public TempoWorldTeamModulePermissionProvider(I18nResources resources) {
        this.resources = resources;
    }

    @Override
    public List<ModulePermission> getTeamPermissions() {
        // A new list is built on each call, so a caller that changes it does not affect later
        // calls.
        List<ModulePermission> modulePermissions = Lists.newArrayList();
                // add browse team permission
        modulePermissions.add(new WorldModulePermission("tempo.teams.browse.team",
                "tempo-teams.permission.browse.teams.name",
                "tempo-teams.permission.browse.teams.desc",
                5));
        // The approve-timesheet and plan permissions share weight 25. Browse has weight 5.
        modulePermissions.add(new WorldModulePermission("tempo.timesheets.approve.timesheet",
                "tempo.admin.team.permission.approve.timesheet",
                "tempo.admin.team.permission.approve.timesheet.desc",
                25));
        modulePermissions.add(new WorldModulePermission("tempo.planner.plan.permission",
                "tempo-planning-api.plan.permission.name",
                "tempo-planning-api.plan.permission.desc",
                25));
        return modulePermissions;
    }

    /**
     * This is a non-static inner class so that getName and getDescription can reach the outer
     * resources field. Instances exist only through a provider.
     */
    class WorldModulePermission implements ModulePermission {
        private String key;
        /**
         * name and descriptions hold message keys, not display text. The getters below turn them
         * into text through resources.
         */
        private String name;
        private String descriptions;
        private  int weight;

        public WorldModulePermission(String key, String name, String descriptions, int weight) {
            this.key = key;
            this.name = name;
            this.descriptions = descriptions;
            this.weight = weight;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return resources.getText(name);
        }

        @Override
        public String getDescription() {
            return resources.getText(descriptions);
        }

        @Override
        public int getWeight() {
            return weight;
        }

        /**
         * Returns 0 for any argument, so ordering through compareTo ranks all three permissions as
         * equal. Their weights are exposed only through getWeight.
         */
        @Override
        public int compareTo(Object o) {
            return 0;
        }
    }
}
