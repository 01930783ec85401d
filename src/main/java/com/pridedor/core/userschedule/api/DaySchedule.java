package com.pridedor.core.userschedule.api;

import com.pridedor.core.holiday.api.Holiday;

import org.joda.time.LocalDate;

/**
 * One day of a user's schedule: the work it requires and its holiday, if any.
 */
public interface DaySchedule {
    enum Type {
        WORKING_DAY, NON_WORKING_DAY, HOLIDAY
    }

    LocalDate getDate();

    /**
     * HOLIDAY for a holiday on a working day; a holiday on a day without required work stays a
     * NON_WORKING_DAY.
     */
    Type getType();

    long getRequiredSeconds();

    Holiday getHoliday();
}
