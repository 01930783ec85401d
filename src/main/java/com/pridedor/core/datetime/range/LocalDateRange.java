/*
 * Models a span of calendar days as one half-open interval with optional open ends. Factories turn
 * inclusive ends, java.util.Date values and yyyy-MM-dd strings into that form. includes,
 * intersects and covers treat a null start as unlimited in the past and a null end as unlimited in
 * the future. The "with" methods build new ranges and leave this one unchanged.
 */
package com.pridedor.core.datetime.range;

import java.util.Date;
import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * A range of days: the start is inclusive, the end exclusive; a null bound is open. Immutable.
 */
public final class LocalDateRange {
    /**
     * One shared instance serves every caller, since a range never changes after construction.
     */
    private static final LocalDateRange UNBOUNDED = new LocalDateRange(null, null);

    private final LocalDate startInclusive;
    private final LocalDate endExclusive;

    private LocalDateRange(LocalDate startInclusive, LocalDate endExclusive) {
        this.startInclusive = startInclusive;
        this.endExclusive = endExclusive;
    }

    public static LocalDateRange unbounded() {
        return UNBOUNDED;
    }

    public static LocalDateRange oneDay(LocalDate day) {
        // Adding one day gives the exclusive end, so the range holds exactly that day.
        return new LocalDateRange(day, day.plusDays(1));
    }

    public static LocalDateRange withEndExclusive(LocalDate startInclusive, LocalDate endExclusive) {
        return new LocalDateRange(startInclusive, endExclusive);
    }

    public static LocalDateRange withEndExclusive(Date startInclusive, Date endExclusive) {
        return new LocalDateRange(toLocalDate(startInclusive), toLocalDate(endExclusive));
    }

    public static LocalDateRange withEndInclusive(LocalDate startInclusive, LocalDate endInclusive) {
        // An inclusive end becomes exclusive by adding a day, so an end of day 10 is stored as day
        // 11; a null end stays open.
        return new LocalDateRange(startInclusive, endInclusive == null ? null : endInclusive.plusDays(1));
    }

    /**
     * From dates in ANSI form (yyyy-MM-dd); a blank one leaves that bound open.
     */
    public static LocalDateRange withEndInclusive(String startInclusive, String endInclusive) {
        return withEndInclusive(toLocalDate(startInclusive), toLocalDate(endInclusive));
    }

    private static LocalDate toLocalDate(String date) {
        // A null, empty or whitespace-only string gives null, an open bound; other strings are
        // trimmed and parsed, and a malformed one makes LocalDate.parse throw.
        return date == null || date.trim().isEmpty() ? null : LocalDate.parse(date.trim());
    }

    private static LocalDate toLocalDate(Date date) {
        // Only the calendar fields are kept, and the time of day is dropped.
        return date == null ? null : LocalDate.fromDateFields(date);
    }

    public LocalDate getStartInclusive() {
        return startInclusive;
    }

    public LocalDate getEndExclusive() {
        return endExclusive;
    }

    public LocalDate getEndInclusive() {
        // Reverses the conversion in withEndInclusive: an exclusive end of day 11 reports day 10,
        // and an open end stays null.
        return endExclusive == null ? null : endExclusive.minusDays(1);
    }

    public LocalDateRange withStartInclusive(LocalDate start) {
        return new LocalDateRange(start, endExclusive);
    }

    public LocalDateRange withEndExclusive(LocalDate end) {
        return new LocalDateRange(startInclusive, end);
    }

    public boolean isBounded() {
        return startInclusive != null && endExclusive != null;
    }

    public boolean isEmpty() {
        // Only a range with both ends can be empty: a start on or after the end holds no day, and
        // an open range never counts as empty.
        return isBounded() && !startInclusive.isBefore(endExclusive);
    }

    public boolean includes(LocalDate date) {
        // date must not be null, since it is the receiver of isBefore; each bound is checked on
        // its own, and an open one always passes.
        return (startInclusive == null || !date.isBefore(startInclusive)) && (endExclusive == null || date.isBefore(endExclusive));
    }

    /**
     * Each range must start before the other ends, and an open bound satisfies its half: [1,5) and
     * [5,8) fail the second test because 5 is not before 5, so ranges that only touch share no
     * day.
     */
    public boolean intersects(LocalDateRange other) {
        return (startInclusive == null || other.endExclusive == null || startInclusive.isBefore(other.endExclusive))
                && (other.startInclusive == null || endExclusive == null || other.startInclusive.isBefore(endExclusive));
    }

    public boolean covers(LocalDateRange other) {
        // An open start covers anything, but a bounded start covers only a bounded other start
        // that is not earlier, so a range open at the start is never covered by a bounded one.
        boolean startCovered = startInclusive == null || (other.startInclusive != null && !other.startInclusive.isBefore(startInclusive));
        // The end side mirrors the start side: an open end covers anything, and a bounded end
        // covers only a bounded other end that is not later.
        boolean endCovered = endExclusive == null || (other.endExclusive != null && !other.endExclusive.isAfter(endExclusive));
        return startCovered && endCovered;
    }

    @Override
    public boolean equals(Object o) {
        // Bounds are compared as stored, so [5,5) and [6,6) are unequal even though both hold no
        // day.
        return o instanceof LocalDateRange && Objects.equals(startInclusive, ((LocalDateRange) o).startInclusive)
                && Objects.equals(endExclusive, ((LocalDateRange) o).endExclusive);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startInclusive, endExclusive);
    }

    @Override
    public String toString() {
        return "[" + startInclusive + ", " + endExclusive + ")";
    }
}
