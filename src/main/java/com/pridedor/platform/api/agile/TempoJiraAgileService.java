package com.pridedor.platform.api.agile;

/**
 * Whether the host's agile application (boards) is installed and enabled.
 */
public interface TempoJiraAgileService {
    boolean isEnabled();
}
