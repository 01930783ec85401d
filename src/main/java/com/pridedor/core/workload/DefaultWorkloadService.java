/*
 * Loads the workload schemes once, at construction, from the "workload" scheme settings, turning
 * each name and hours string into a Scheme that answers required seconds by weekday. The default
 * scheme id and each user's scheme id are read from the settings on every call and looked up in
 * the loaded map. Moving a user writes the settings only after a permission check.
 */
package com.pridedor.core.workload;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.core.scheme.SchemeSettings;
import com.pridedor.core.workload.api.WorkloadScheme;
import com.pridedor.core.workload.api.WorkloadService;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.LocalDate;
import org.springframework.stereotype.Component;

/**
 * Workload schemes from workload-schemes.properties: the required hours of each day of the week.
 */
@Component
public class DefaultWorkloadService implements WorkloadService {
    private final SchemeSettings settings;
    private final UserAuthenticationContext authContext;
    private final TempoPermissionManager tempoPermissionManager;
    /**
     * Keeps the settings' order for getAllSchemes; filled only in the constructor.
     */
    private final Map<Integer, WorkloadScheme> schemes = new LinkedHashMap<>();

    public DefaultWorkloadService(PluginSettingsFactory pluginSettingsFactory, UserAuthenticationContext authContext,
                                  TempoPermissionManager tempoPermissionManager) {
        this.settings = new SchemeSettings("workload", pluginSettingsFactory);
        this.authContext = authContext;
        this.tempoPermissionManager = tempoPermissionManager;
        settings.getSchemes().forEach((id, values) -> schemes.put(id, new Scheme(id, values.get("name"), values.get("hours"))));
    }

    @Override
    public Collection<WorkloadScheme> getAllSchemes() {
        // A copy, so callers cannot change the map through the result.
        return new ArrayList<>(schemes.values());
    }

    @Override
    public WorkloadScheme getDefaultScheme() {
        // Null when the stored default id names no loaded scheme.
        return schemes.get(settings.getDefaultId());
    }

    @Override
    public WorkloadScheme getUserScheme(TempoUser user) {
        return user == null ? null : schemes.get(settings.getUserSchemeId(user));
    }

    @Override
    public boolean moveMemberToScheme(TempoUser user, int schemeId) {
        // Fails without writing when the id is unknown, or when the signed-in user (not the one
        // being moved) lacks the GLOBAL_TEMPO_ADMINISTRATOR global permission.
        if (!schemes.containsKey(schemeId)
                || !tempoPermissionManager.hasUserGlobalPermission("GLOBAL_TEMPO_ADMINISTRATOR", authContext.getAuthenticatedUser())) {
            return false;
        }
        settings.setUserSchemeId(user, schemeId);
        return true;
    }

    private static final class Scheme implements WorkloadScheme {
        private final int id;
        private final String name;
        /**
         * Index 0 is Monday through 6 for Sunday, which is Joda's day of week 1 to 7 minus one.
         */
        private final long[] secondsByDay = new long[7];

        Scheme(int id, String name, String hours) {
            this.id = id;
            this.name = name;
            // Expects seven whitespace-separated hour values, Monday first; fewer make the loop
            // throw, and extras are ignored.
            String[] days = hours.split("\\s+");
            for (int day = 0; day < 7; day++) {
                // Hours become rounded whole seconds: 7.5 gives 27000.
                secondsByDay[day] = Math.round(Double.parseDouble(days[day]) * 3600);
            }
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public long getRequiredSeconds(LocalDate date) {
            return secondsByDay[date.getDayOfWeek() - 1];
        }
    }
}
