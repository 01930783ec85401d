/*
 * Answers every licence question with one check, whether the plugin licence manager currently
 * returns a licence. At any moment, timesheets, planner and any-product therefore give the same
 * answer.
 */
package com.pridedor.core.license;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.pridedor.core.license.api.LicenseService;
import com.pridedor.core.license.api.TempoCoreLicenseService;

import org.springframework.stereotype.Component;

/**
 * A product is licensed when the host's licence store holds a licence for the plug-in.
 */
@Component
public class HostLicenseService implements LicenseService, TempoCoreLicenseService {
    private final PluginLicenseManager pluginLicenseManager;

    public HostLicenseService(PluginLicenseManager pluginLicenseManager) {
        this.pluginLicenseManager = pluginLicenseManager;
    }

    @Override
    public boolean isTimesheetsLicensed() {
        // The licence is asked for anew on each call, and nothing is cached.
        return pluginLicenseManager.getLicense().isPresent();
    }

    @Override
    public boolean isPlannerLicensed() {
        return pluginLicenseManager.getLicense().isPresent();
    }

    @Override
    public boolean isAnyTempoProductLicensed() {
        // If the first call is true, the second is skipped; both make the same lookup.
        return isTimesheetsLicensed() || isPlannerLicensed();
    }
}
