package com.pridedor.core.holiday.api;

import org.joda.time.LocalDate;

/**
 * A named set of holidays that users are assigned to.
 */
public interface HolidayScheme {
    int getId();

    String getName();

    /**
     * The holiday on the date, or null when the date is no holiday in this scheme.
     */
    Holiday getHoliday(LocalDate date);
}
