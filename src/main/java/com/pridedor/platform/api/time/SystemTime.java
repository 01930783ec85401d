package com.pridedor.platform.api.time;

import org.joda.time.DateTime;

/**
 * The current time, in one place so that it can be read the same way everywhere.
 */
public interface SystemTime {
    DateTime currentSystemTime();
}
