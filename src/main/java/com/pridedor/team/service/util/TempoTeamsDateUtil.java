/*
 * isBeforeOrEqual is true when dateA falls on or before dateB.
 */
package com.pridedor.team.service.util;

import org.joda.time.LocalDate;

public class TempoTeamsDateUtil {

    public static boolean isBeforeOrEqual(LocalDate dateA, LocalDate dateB) {
        return dateA.isBefore(dateB) || dateA.isEqual(dateB);
    }
}
