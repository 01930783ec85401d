/*
 * Returns a new Joda DateTime for the current instant, in the JVM's default time zone, on each
 * call.
 */
package com.pridedor.platform.jira.time;

import com.pridedor.platform.api.time.SystemTime;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * The machine's clock.
 */
@Component
public class JiraSystemTime implements SystemTime {
    @Override
    public DateTime currentSystemTime() {
        return new DateTime();
    }
}
