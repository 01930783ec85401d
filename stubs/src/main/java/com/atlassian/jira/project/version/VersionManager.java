// Stand-in for the host's project versions (Jira is not available here): versions in memory,
// seeded at start from the stand-in's data file.
package com.atlassian.jira.project.version;

import com.atlassian.jira.project.Project;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The host's VersionManager is an interface whose store assigns version ids, but this stub takes
 * each id from the caller and keeps versions only in memory.
 */
public class VersionManager {
    private final List<Version> versions = new CopyOnWriteArrayList<>();

    public Version createVersion(long id, Project project, String name, String description, Date startDate, Date releaseDate,
                                 boolean archived, boolean released) {
        Version version = new Version() {
            public Long getId() {
                return id;
            }

            public Project getProject() {
                return project;
            }

            public String getName() {
                return name;
            }

            public String getDescription() {
                return description;
            }

            public Date getStartDate() {
                return startDate;
            }

            public Date getReleaseDate() {
                return releaseDate;
            }

            public boolean isArchived() {
                return archived;
            }

            public boolean isReleased() {
                return released;
            }
        };
        versions.add(version);
        return version;
    }

    public Collection<Version> getVersions(Long projectId) {
        return versions.stream().filter(v -> v.getProject().getId().equals(projectId)).collect(Collectors.toList());
    }
}
