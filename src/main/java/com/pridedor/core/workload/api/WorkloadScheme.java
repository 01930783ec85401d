package com.pridedor.core.workload.api;

import org.joda.time.LocalDate;

/**
 * A named set of required working hours for each day of the week.
 */
public interface WorkloadScheme {
    int getId();

    String getName();

    long getRequiredSeconds(LocalDate date);
}
