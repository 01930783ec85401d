package com.pridedor.platform.api.project;

import java.util.List;

/**
 * A project with its versions.
 */
public interface ExpandedTempoProject extends TempoProject {
    List<TempoProjectVersion> getVersions();
}
