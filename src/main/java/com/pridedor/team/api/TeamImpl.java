/*
 * Holds a team that cannot change once built, with its fields set through the nested Builder,
 * which can also start as a copy of an existing Team. Equality and hashCode use only the id, while
 * compareTo orders by name without regard to case. As a result, two teams with different ids and
 * the same name compare as 0 but are not equal. getLead converts the stored TempoUser back to a
 * host user through JiraUserUtils.
 */
package com.pridedor.team.api;

import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.jira.user.JiraUserUtils;

/**
 * An immutable team, made with its Builder. Teams are equal when their ids are.
 */
public class TeamImpl implements Team {
    private final int id;
    private final String name;
    private final String mission;
    private final String summary;
    private final TempoUser lead;
    private final Program program;
    private final Boolean isPublic;

    /**
     * Fields are copied once, so later changes to the builder do not reach a team that has already
     * been built.
     */
    private TeamImpl(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
        this.mission = builder.mission;
        this.summary = builder.summary;
        this.lead = builder.lead;
        this.program = builder.program;
        this.isPublic = builder.isPublic;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getMission() {
        return mission;
    }

    @Override
    public String getSummary() {
        return summary;
    }

    @Override
    public TempoUser getTempoLead() {
        return lead;
    }

    @Override
    @Deprecated
    public ApplicationUser getLead() {
        // A JiraTempoUser lead is unwrapped, any other lead is fetched again by key, and a null
        // lead gives null.
        return JiraUserUtils.toApplicationUser(lead);
    }

    @Override
    public Program getProgram() {
        return program;
    }

    @Override
    public Boolean getIsPublic() {
        return isPublic;
    }

    @Override
    public int compareTo(Object o) {
        // The argument must be a Team, since any other type throws ClassCastException; "alpha"
        // sorts before "Beta" because case is ignored.
        return getName().compareToIgnoreCase(((Team) o).getName());
    }

    @Override
    public boolean equals(Object o) {
        // Any Team implementation with the same id is equal, so a TeamImpl with id 5 equals
        // another Team with id 5 even when their names differ.
        return o instanceof Team && ((Team) o).getId() == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Builder {
        private int id;
        private String name;
        private String mission;
        private String summary;
        private TempoUser lead;
        private Program program;
        private Boolean isPublic;

        public Builder() {
        }

        /**
         * Copies all seven fields, so calling build() straight away gives a team equal to the
         * source and holding the same values.
         */
        public Builder(Team team) {
            this.id = team.getId();
            this.name = team.getName();
            this.mission = team.getMission();
            this.summary = team.getSummary();
            this.lead = team.getTempoLead();
            this.program = team.getProgram();
            this.isPublic = team.getIsPublic();
        }

        public Builder id(int id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder mission(String mission) {
            this.mission = mission;
            return this;
        }

        public Builder summary(String summary) {
            this.summary = summary;
            return this;
        }

        public Builder lead(TempoUser lead) {
            this.lead = lead;
            return this;
        }

        public Builder program(Program program) {
            this.program = program;
            return this;
        }

        public Builder isPublic(Boolean isPublic) {
            this.isPublic = isPublic;
            return this;
        }

        /**
         * Each call makes a new team from the builder's current fields; fields never set stay at
         * id 0 and null.
         */
        public TeamImpl build() {
            return new TeamImpl(this);
        }
    }
}
