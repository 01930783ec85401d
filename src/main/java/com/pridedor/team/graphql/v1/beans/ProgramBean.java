/*
 * Mutable bean with setters for each value. fromProgram fills a new bean by copying the id, name
 * and manager user from a Program.
 */
package com.pridedor.team.graphql.v1.beans;

import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.Program;

/**
 * A program as the GraphQL schema reads it; the manager may be absent.
 */
public class ProgramBean {
    private int id;
    private String name;
    private TempoUser manager;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TempoUser getManager() {
        return manager;
    }

    public void setManager(TempoUser manager) {
        this.manager = manager;
    }

    /**
     * The program must be non-null, or getId throws. The manager user is copied as it is, so the
     * bean's manager is null whenever the program has none.
     */
    public static ProgramBean fromProgram(Program program) {
        ProgramBean programBean = new ProgramBean();
        programBean.setId(program.getId());
        programBean.setName(program.getName());
        programBean.setManager(program.getTempoManager());
        return programBean;
    }
}
