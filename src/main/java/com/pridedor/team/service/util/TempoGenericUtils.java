package com.pridedor.team.service.util;

import com.google.common.base.Predicate;

import java.util.Date;

import org.joda.time.LocalDate;

public class TempoGenericUtils {
    
    /**
     * Gets an IsNonNullPredicate
     *
     * @param <T> the entity class
     * @return an IsNonNullPredicate for the entity T
     */
    public static <T> Predicate<T> isNonNull()
    {
        return new IsNonNullPredicate<T>();
    }

    /**
     * Stateless, so every call to isNonNull could share one instance.
     */
    private static class IsNonNullPredicate<T> implements Predicate<T>
    {
        @Override
        public boolean apply(T object)
        {
            return null != object;
        }
    }

    /**
     * A null date gives an empty string, never null. Otherwise the result is the zero-padded
     * year-month-day in the default zone.
     */
    public static String getFormattedDate(Date date) {
        return date != null ? new LocalDate(date).toString("yyyy-MM-dd") : "";
    }
}
