package com.pridedor.core.license.api;

/**
 * Which of the licensed products (timesheets, planner) the host holds a licence for.
 */
public interface LicenseService {
    boolean isTimesheetsLicensed();

    boolean isPlannerLicensed();
}
