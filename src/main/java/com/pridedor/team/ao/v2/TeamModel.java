/*
 * Holds a team in its stored form, with the lead reduced to a user key. It can be built from an
 * API Team or from a TeamEntity row, and toTeam turns it back into a Team by resolving the lead
 * key through a UserRepository. A model built from an entity leaves program null, so setProgram
 * must be called before toTeam if the Team should carry a program.
 */
package com.pridedor.team.ao.v2;

import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.ao.TeamEntity;
import com.pridedor.team.api.Program;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamImpl;

/**
 * A stored team: the lead is kept as a user key, the program as read with the team.
 */
public class TeamModel {
    private int id;
    private String name;
    private String mission;
    private String summary;
    private String lead;
    private Program program;
    private Boolean isPublic;

    public TeamModel() {
    }

    public TeamModel(Team team) {
        this.id = team.getId();
        this.name = team.getName();
        this.mission = team.getMission();
        this.summary = team.getSummary();
        // A Team without a lead stores a null key.
        this.lead = team.getTempoLead() != null ? team.getTempoLead().getKey() : null;
        this.program = team.getProgram();
        this.isPublic = team.getIsPublic();
    }

    /**
     * Only the entity's own columns are read here; the mission comes from getMissionV2, and
     * program stays null.
     */
    public TeamModel(TeamEntity entity) {
        this.id = entity.getID();
        this.name = entity.getName();
        this.mission = entity.getMissionV2();
        this.summary = entity.getSummary();
        this.lead = entity.getLead();
        this.isPublic = entity.getIsPublic();
    }

    /**
     * A stored key is looked up with getUserByKey; if that gives null, the Team has no lead even
     * though the model kept a key.
     */
    public Team toTeam(UserRepository userRepository) {
        return new TeamImpl.Builder().id(id).name(name).mission(mission).summary(summary)
                .lead(lead != null ? userRepository.getUserByKey(lead) : null)
                .program(program).isPublic(isPublic).build();
    }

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

    public String getMission() {
        return mission;
    }

    public void setMission(String mission) {
        this.mission = mission;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getLead() {
        return lead;
    }

    public void setLead(String lead) {
        this.lead = lead;
    }

    public Program getProgram() {
        return program;
    }

    public void setProgram(Program program) {
        this.program = program;
    }

    /**
     * The value is a Boolean and can be null, for example on a model made with the no-arg
     * constructor; the entity constructor always sets it.
     */
    public Boolean isPublic() {
        return isPublic;
    }

    public void setPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }

    /**
     * Stored teams are the same team when their ids are.
     */
    @Override
    public boolean equals(Object o) {
        // Only ids are compared, so two unsaved models that both keep the default id 0 are equal
        // and share hash code 0.
        return o instanceof TeamModel && ((TeamModel) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
