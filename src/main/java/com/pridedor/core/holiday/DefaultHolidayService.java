/*
 * Builds holiday schemes once, at construction, from the "holiday" scheme settings, and answers
 * every lookup from that in-memory map. Only moveMemberToScheme writes anything, through
 * SchemeSettings into plugin settings. Lookups succeed even when an id has no scheme, and the
 * value is then null. A null user, a caller without the administrator permission, or an unknown
 * scheme id gives an error outcome with a reason.
 */
package com.pridedor.core.holiday;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.pridedor.core.holiday.api.Holiday;
import com.pridedor.core.holiday.api.HolidayScheme;
import com.pridedor.core.holiday.api.HolidayService;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.core.scheme.SchemeSettings;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.LocalDate;
import org.springframework.stereotype.Component;

/**
 * Holiday schemes from holiday-schemes.properties; a holiday's date is MM-dd (every year) or
 * yyyy-MM-dd (that day only).
 */
@Component
public class DefaultHolidayService implements HolidayService {
    private final SchemeSettings settings;
    private final UserAuthenticationContext authContext;
    private final TempoPermissionManager tempoPermissionManager;
    private final I18nResources i18nResources;
    /**
     * Keyed by scheme id; the LinkedHashMap keeps the ascending order of the sorted map in
     * SchemeSettings, and getHolidaySchemes returns schemes in that order.
     */
    private final Map<Integer, HolidayScheme> schemes = new LinkedHashMap<>();

    public DefaultHolidayService(PluginSettingsFactory pluginSettingsFactory, UserAuthenticationContext authContext,
                                 TempoPermissionManager tempoPermissionManager, I18nResources i18nResources) {
        this.settings = new SchemeSettings("holiday", pluginSettingsFactory);
        this.authContext = authContext;
        this.tempoPermissionManager = tempoPermissionManager;
        this.i18nResources = i18nResources;
        // Schemes are built only here, so a new instance is needed to see a changed properties
        // file.
        settings.getSchemes().forEach((id, values) -> schemes.put(id, new Scheme(id, values)));
    }

    @Override
    public ServiceOutcome<Collection<HolidayScheme>> getHolidaySchemes() {
        // A fresh list, so a caller that adds or removes entries does not change the service's
        // map.
        return ServiceOutcomeImpl.ok(new ArrayList<>(schemes.values()));
    }

    @Override
    public ServiceOutcome<HolidayScheme> getDefaultScheme() {
        // If no scheme has the default id, schemes.get gives null, and that null is returned as a
        // successful outcome.
        return ServiceOutcomeImpl.ok(schemes.get(settings.getDefaultId()));
    }

    @Override
    public ServiceOutcome<HolidayScheme> getUserScheme(TempoUser user) {
        if (user == null) {
            return ServiceOutcomeImpl.error(i18nResources.getText("tempo-teams.error.null.user"), ErrorCollection.Reason.VALIDATION_FAILED);
        }
        // SchemeSettings falls back to the default id when the stored scheme is no longer in the
        // file, so the user then gets the same scheme as getDefaultScheme.
        return ServiceOutcomeImpl.ok(schemes.get(settings.getUserSchemeId(user)));
    }

    @Override
    public ServiceResult moveMemberToScheme(TempoUser user, int schemeId) {
        // The permission is checked for the authenticated caller, not for the user being moved.
        if (!tempoPermissionManager.hasUserGlobalPermission("GLOBAL_TEMPO_ADMINISTRATOR", authContext.getAuthenticatedUser())) {
            return ServiceOutcomeImpl.error(i18nResources.getText("tempo-teams.error.scheme.no.permission"), ErrorCollection.Reason.FORBIDDEN);
        }
        // An unknown id is refused before anything is stored, and the id is passed into the error
        // text.
        if (!schemes.containsKey(schemeId)) {
            return ServiceOutcomeImpl.error(i18nResources.getText("tempo-teams.error.holiday.scheme.not.found", schemeId), ErrorCollection.Reason.NOT_FOUND);
        }
        settings.setUserSchemeId(user, schemeId);
        return ServiceOutcomeImpl.ok(null);
    }

    private static final class Scheme implements HolidayScheme {
        private final int id;
        private final String name;
        private final Map<String, Holiday> holidays = new HashMap<>();

        /**
         * Every setting key except "name" is taken as a date key (MM-dd or yyyy-MM-dd) mapped to
         * the holiday's name.
         */
        Scheme(int id, Map<String, String> values) {
            this.id = id;
            this.name = values.get("name");
            values.forEach((date, holidayName) -> {
                if (!"name".equals(date)) {
                    // Holiday has a single method, so a lambda that returns the name serves as the
                    // holiday.
                    holidays.put(date, () -> holidayName);
                }
            });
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
        public Holiday getHoliday(LocalDate date) {
            // The dated key is tried first, so a yyyy-MM-dd entry overrides a recurring MM-dd
            // entry for the same day; with neither entry the result is null.
            Holiday once = holidays.get(date.toString("yyyy-MM-dd"));
            return once != null ? once : holidays.get(date.toString("MM-dd"));
        }
    }
}
