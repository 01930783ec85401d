package com.pridedor.core.holiday.api;

/**
 * A holiday of a scheme: a day with a name on which no work is required.
 */
public interface Holiday {
    String getName();
}
