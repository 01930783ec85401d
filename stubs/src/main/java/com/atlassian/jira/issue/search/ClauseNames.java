// Stand-in for the host (Jira is not available here): only the members the plug-in calls.
package com.atlassian.jira.issue.search;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ClauseNames {
    private final String primaryName;
    private final Set<String> names = new LinkedHashSet<>();

    public ClauseNames(String primaryName, String... otherNames) {
        this.primaryName = primaryName;
        names.add(primaryName);
        names.addAll(List.of(otherNames));
    }

    public String getPrimaryName() {
        return primaryName;
    }

    public Set<String> getJqlFieldNames() {
        return names;
    }
}
