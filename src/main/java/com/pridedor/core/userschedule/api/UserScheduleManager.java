package com.pridedor.core.userschedule.api;

import com.pridedor.core.datetime.range.LocalDateRange;

import java.util.List;

/**
 * Day schedules computed from a holiday scheme and a workload scheme.
 */
public interface UserScheduleManager {
    /**
     * One schedule per day of the (bounded) range, in date order; empty when a scheme does not exist.
     */
    List<DaySchedule> getScheduleForSchemes(int holidaySchemeId, int workloadSchemeId, LocalDateRange range);
}
