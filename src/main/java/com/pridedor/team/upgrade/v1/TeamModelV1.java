/*
 * Plain model of a first-version team, filled from a team entity. Members are loaded only when
 * asked for; otherwise the list stays empty. The no-argument constructor leaves the id at 0, and
 * only the name and summary have setters.
 */
package com.pridedor.team.upgrade.v1;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A team of the first version of the team model; its summary is stored as the description.
 */
public class TeamModelV1 {
    private int id;
    private String name;
    private String summary;
    /**
     * Empty unless built with withMembers; getMembers returns this list itself, not a copy.
     */
    private Collection<MemberModelV1> members = new ArrayList<>();

    public TeamModelV1() {
    }

    public TeamModelV1(TeamEntityV1 entity, boolean withMembers) {
        this.id = entity.getID();
        this.name = entity.getName();
        this.summary = entity.getDescription();
        if (withMembers) {
            // Each member entity of the team becomes a MemberModelV1 holding its key, member type
            // and role type.
            for (TeamMemberEntityV1 member : entity.getTeamMembers()) {
                members.add(new MemberModelV1(member));
            }
        }
    }

    public int getId() {
        return id;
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

    public Collection<MemberModelV1> getMembers() {
        return members;
    }
}
