/*
 * Builds one schedule entry per day of a range from a holiday scheme and a workload scheme, both
 * looked up by id. The workload scheme gives the seconds each date's weekday requires, and a
 * holiday on the date zeroes them.
 */
package com.pridedor.core.userschedule;

import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.core.holiday.api.Holiday;
import com.pridedor.core.holiday.api.HolidayScheme;
import com.pridedor.core.holiday.api.HolidayService;
import com.pridedor.core.userschedule.api.DaySchedule;
import com.pridedor.core.userschedule.api.UserScheduleManager;
import com.pridedor.core.workload.api.WorkloadScheme;
import com.pridedor.core.workload.api.WorkloadService;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.springframework.stereotype.Component;

/**
 * A day requires the hours its workload scheme gives its day of the week, unless its holiday
 * scheme has a holiday on it: then it requires none.
 */
@Component
public class DefaultUserScheduleManager implements UserScheduleManager {
    private final HolidayService holidayService;
    private final WorkloadService workloadService;

    public DefaultUserScheduleManager(HolidayService holidayService, WorkloadService workloadService) {
        this.holidayService = holidayService;
        this.workloadService = workloadService;
    }

    @Override
    public List<DaySchedule> getScheduleForSchemes(int holidaySchemeId, int workloadSchemeId, LocalDateRange range) {
        // Each scheme is found by scanning all schemes for the id; an id that matches none leaves
        // null.
        HolidayScheme holidayScheme = holidayService.getHolidaySchemes().getReturnedValue().stream()
                .filter(scheme -> scheme.getId() == holidaySchemeId).findFirst().orElse(null);
        WorkloadScheme workloadScheme = workloadService.getAllSchemes().stream()
                .filter(scheme -> scheme.getId() == workloadSchemeId).findFirst().orElse(null);
        List<DaySchedule> days = new ArrayList<>();
        // Either scheme missing gives an empty list, not a partial schedule.
        if (holidayScheme == null || workloadScheme == null) {
            return days;
        }
        // The end is exclusive: Monday to the next Saturday yields five days, and a start not
        // before the end yields none.
        for (LocalDate date = range.getStartInclusive(); date.isBefore(range.getEndExclusive()); date = date.plusDays(1)) {
            Holiday holiday = holidayScheme.getHoliday(date);
            long workload = workloadScheme.getRequiredSeconds(date);
            // Zero required work wins over a holiday: a Sunday holiday with 0 hours is
            // NON_WORKING_DAY, while a Monday holiday with 8 hours is HOLIDAY.
            DaySchedule.Type type = workload == 0 ? DaySchedule.Type.NON_WORKING_DAY
                    : holiday != null ? DaySchedule.Type.HOLIDAY : DaySchedule.Type.WORKING_DAY;
            // A holiday forces 0 required seconds, so that Monday records 0, not 28800; the
            // holiday stays attached on a non-working day too.
            days.add(new Day(date, type, holiday != null ? 0 : workload, holiday));
        }
        return days;
    }

    /**
     * Immutable value of what the loop computed; the getters return its fields unchanged.
     */
    private static final class Day implements DaySchedule {
        private final LocalDate date;
        private final Type type;
        private final long requiredSeconds;
        private final Holiday holiday;

        Day(LocalDate date, Type type, long requiredSeconds, Holiday holiday) {
            this.date = date;
            this.type = type;
            this.requiredSeconds = requiredSeconds;
            this.holiday = holiday;
        }

        @Override
        public LocalDate getDate() {
            return date;
        }

        @Override
        public Type getType() {
            return type;
        }

        @Override
        public long getRequiredSeconds() {
            return requiredSeconds;
        }

        @Override
        public Holiday getHoliday() {
            return holiday;
        }
    }
}
