package com.pridedor.platform.jira.user;

import com.atlassian.crowd.embedded.api.Group;
import com.pridedor.platform.api.user.TempoGroup;

import java.util.Objects;

/**
 * A host group as a TempoGroup. Groups are equal when their names are.
 */
public class JiraTempoGroup implements TempoGroup {
    private final String name;

    public JiraTempoGroup(Group group) {
        this(group.getName());
    }

    public JiraTempoGroup(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * The host's group of this name.
     */
    public Group getGroup() {
        return () -> name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TempoGroup && Objects.equals(name, ((TempoGroup) o).getName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
