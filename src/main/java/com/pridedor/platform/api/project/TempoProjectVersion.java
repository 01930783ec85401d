package com.pridedor.platform.api.project;

import java.util.Date;

/**
 * A version of a project; the dates are null when not set.
 */
public interface TempoProjectVersion {
    Long getId();

    String getName();

    String getDescription();

    Date getStartDate();

    Date getReleaseDate();

    boolean isArchived();

    boolean isReleased();
}
