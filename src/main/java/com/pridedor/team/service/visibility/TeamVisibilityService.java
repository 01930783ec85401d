/*
 * Contract for deciding which teams a user can see and for managing a team's public flag and its
 * explicitly granted users and groups; DefaultTeamVisibilityService implements it.
 */
package com.pridedor.team.service.visibility;

import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.api.Team;

import java.util.Collection;
import java.util.Set;

public interface TeamVisibilityService {
    boolean canUserSeeTeam(TempoUser user, Team team);

    Collection<Team> getTeamsUserCanSee(TempoUser user);

    void setExplicitVisibility(int teamId, Collection<String> users, Collection<String> groups);

    void setTeamPublic(int teamId, Boolean isPublic);

    Collection<TempoUser> getVisibilityUsers(int teamId);

    Set<TempoUser> getExplicitVisibilityUsers(int teamId);

    Set<TempoGroup> getExplicitVisibilityGroups(int teamId);
}
