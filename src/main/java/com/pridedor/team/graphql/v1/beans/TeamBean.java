package com.pridedor.team.graphql.v1.beans;

import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.Team;

/**
 * A team as the GraphQL schema reads it; the lead's key, username, display name and email come
 * from the user's own getters.
 */
public class TeamBean {
    private int id;
    private String name;
    private String summary;
    private TempoUser lead;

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

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public TempoUser getLead() {
        return lead;
    }

    public void setLead(TempoUser lead) {
        this.lead = lead;
    }

    public static TeamBean from(Team team) {
        TeamBean teamBean = new TeamBean();
        teamBean.setId(team.getId());
        teamBean.setName(team.getName());
        teamBean.setSummary(team.getSummary());
        teamBean.setLead(team.getTempoLead());
        return teamBean;
    }
}
