/*
 * Pairs the per-team user and group member collections and gives each back as one flat list of its
 * models across all teams.
 */
package com.pridedor.team.ao.v2.member;

import java.util.Collection;

public class TeamsMembersCollection {

    private final TeamsMembers teamsUsers;
    private final TeamsMembers teamsGroups;

    public TeamsMembersCollection(TeamsMembers teamsUsers, TeamsMembers teamsGroups) {
        // A null argument becomes an empty TeamsMembers, so the getters return an empty list
        // instead of failing.
        this.teamsUsers = teamsUsers != null ? teamsUsers : new TeamsMembers();
        this.teamsGroups = teamsGroups != null ? teamsGroups : new TeamsMembers();
    }

    public Collection<TeamMemberModel> getUsers() {
        return teamsUsers.get();
    }

    public Collection<TeamMemberModel> getGroups() {
        return teamsGroups.get();
    }
}
