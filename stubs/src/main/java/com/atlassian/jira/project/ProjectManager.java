// Stand-in for the host's projects (Jira is not available here): projects in memory, seeded at
// start from the stand-in's data file.
package com.atlassian.jira.project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class ProjectManager {
    private final Map<Long, Project> projects = new ConcurrentSkipListMap<>();

    public Project createProject(long id, String key, String name) {
        Project project = new Project() {
            public Long getId() {
                return id;
            }

            public String getKey() {
                return key;
            }

            public String getName() {
                return name;
            }
        };
        projects.put(id, project);
        return project;
    }

    public Project getProjectObj(Long id) {
        return id == null ? null : projects.get(id);
    }

    public List<Project> getProjectObjects() {
        return new ArrayList<>(projects.values());
    }
}
