package com.pridedor.platform.api.project;

/**
 * A project of the host as the plug-in sees it.
 */
public interface TempoProject {
    Long getId();

    String getKey();

    String getName();
}
