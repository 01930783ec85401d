/*
 * Immutable Program that is built only through the nested Builder, because the constructor is
 * private. The Builder can start empty or from an existing Program's values and then override
 * single fields. equals and hashCode use only the id.
 */
package com.pridedor.team.service;

import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.Program;

/**
 * An immutable program, made with its Builder. Programs are equal when their ids are.
 */
public class ProgramImpl implements Program {
    private final int id;
    private final String name;
    private final TempoUser manager;

    private ProgramImpl(int id, String name, TempoUser manager) {
        this.id = id;
        this.name = name;
        this.manager = manager;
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
    public TempoUser getTempoManager() {
        return manager;
    }

    @Override
    public boolean equals(Object o) {
        // Compares against any Program, not just ProgramImpl. Name and manager are ignored, so a
        // ProgramImpl with id 5 equals any Program whose getId is 5.
        return o instanceof Program && ((Program) o).getId() == id;
    }

    @Override
    public int hashCode() {
        // The id itself is the hash, which keeps hashCode consistent with the id-only equals.
        return id;
    }

    public static class Builder {
        private int id;
        private String name;
        private TempoUser manager;

        public Builder() {
        }

        /**
         * Copies the three values so that a caller can change one field, for example the name, and
         * build a new program with the same id.
         */
        public Builder(Program program) {
            this.id = program.getId();
            this.name = program.getName();
            this.manager = program.getTempoManager();
        }

        public Builder id(int id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder manager(TempoUser manager) {
            this.manager = manager;
            return this;
        }

        /**
         * Fields never set keep Java defaults: id 0 and a null name and manager.
         */
        public ProgramImpl build() {
            return new ProgramImpl(id, name, manager);
        }
    }
}
