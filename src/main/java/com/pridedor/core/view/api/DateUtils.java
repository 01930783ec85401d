package com.pridedor.core.view.api;

import com.pridedor.core.datetime.range.LocalDateRange;

import java.text.ParseException;
import java.util.Locale;

import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Dates as the REST resources and screens read and write them: ANSI form, yyyy-MM-dd; screens show
 * them in the user's locale.
 */
public final class DateUtils {
    private static final DateTimeFormatter ANSI = DateTimeFormat.forPattern("yyyy-MM-dd");
    private static final LocalDate FIRST_DATE = new LocalDate(1900, 1, 1);
    private static final LocalDate LAST_DATE = new LocalDate(9999, 12, 31);

    private final Locale locale;

    public DateUtils(Locale locale) {
        this.locale = locale;
    }

    /**
     * The date in the locale's medium form; empty for no date.
     */
    public String formatDate(LocalDate date) {
        return date == null ? "" : DateTimeFormat.mediumDate().withLocale(locale).print(date);
    }

    public static LocalDate stringToLocalDate(String date) throws ParseException {
        try {
            return ANSI.parseLocalDate(date.trim());
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new ParseException("Not an ANSI date: " + date, 0);
        }
    }

    public static boolean isParsableANSIString(String date) {
        try {
            stringToLocalDate(date);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * A range is valid when its start comes before its (exclusive) end; an open bound is valid.
     */
    public static boolean isDurationValid(LocalDateRange range) {
        return !range.isEmpty();
    }

    public static boolean isDurationValid(Pair<LocalDate, LocalDate> startAndEndExclusive) {
        return isDurationValid(LocalDateRange.withEndExclusive(startAndEndExclusive.getLeft(), startAndEndExclusive.getRight()));
    }

    public static LocalDate getSafeStartDate(LocalDate date) {
        return date != null ? date : FIRST_DATE;
    }

    public static LocalDate getSafeEndDate(LocalDate date) {
        return date != null ? date : LAST_DATE;
    }
}
