/*
 * Adapts host projects and versions to the plug-in's project interfaces by wrapping them, so each
 * getter reads the wrapped host object when called. A project from toTempoProject has no version
 * list, while toExpandedTempoProject wraps each given version into a list in the collection's
 * iteration order.
 */
package com.pridedor.platform.jira.project;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.pridedor.platform.api.project.ExpandedTempoProject;
import com.pridedor.platform.api.project.TempoProject;
import com.pridedor.platform.api.project.TempoProjectVersion;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Conversions from the host's projects and versions.
 */
public final class JiraProjectUtils {
    private JiraProjectUtils() {
    }

    public static TempoProject toTempoProject(Project project) {
        // A null project gives null; otherwise the wrapper's getVersions returns null because no
        // list is given.
        return project == null ? null : new JiraTempoProject(project, null);
    }

    public static ExpandedTempoProject toExpandedTempoProject(Project project, Collection<Version> versions) {
        // Neither argument is checked: a null collection throws NullPointerException when
        // streamed, and an empty one gives an empty version list.
        return new JiraTempoProject(project, versions.stream().map(JiraTempoProjectVersion::new).collect(Collectors.toList()));
    }

    /**
     * Serves both interfaces; versions is either null or the list built at conversion time, and is
     * never refreshed from the host.
     */
    private static final class JiraTempoProject implements ExpandedTempoProject {
        private final Project project;
        private final List<TempoProjectVersion> versions;

        JiraTempoProject(Project project, List<TempoProjectVersion> versions) {
            this.project = project;
            this.versions = versions;
        }

        @Override
        public Long getId() {
            return project.getId();
        }

        @Override
        public String getKey() {
            return project.getKey();
        }

        @Override
        public String getName() {
            return project.getName();
        }

        @Override
        public List<TempoProjectVersion> getVersions() {
            return versions;
        }
    }

    /**
     * Every getter asks the wrapped host version, so the dates keep the host's null for values
     * that are not set.
     */
    private static final class JiraTempoProjectVersion implements TempoProjectVersion {
        private final Version version;

        JiraTempoProjectVersion(Version version) {
            this.version = version;
        }

        @Override
        public Long getId() {
            return version.getId();
        }

        @Override
        public String getName() {
            return version.getName();
        }

        @Override
        public String getDescription() {
            return version.getDescription();
        }

        @Override
        public Date getStartDate() {
            return version.getStartDate();
        }

        @Override
        public Date getReleaseDate() {
            return version.getReleaseDate();
        }

        @Override
        public boolean isArchived() {
            return version.isArchived();
        }

        @Override
        public boolean isReleased() {
            return version.isReleased();
        }
    }
}
