package com.pridedor.core.activity.api;

import org.joda.time.DateTime;

/**
 * Work logged on an issue: when it started and whose work it is.
 */
public interface IssueActivity {
    DateTime getDateTime();

    String getAssigneeKey();
}
