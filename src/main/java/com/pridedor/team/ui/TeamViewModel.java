/*
 * Wraps a Team for views, passing every Team method through to the wrapped team and adding the
 * lead's avatar URL.
 */
package com.pridedor.team.ui;

import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAvatarService;
import com.pridedor.team.api.Program;
import com.pridedor.team.api.Team;

import java.net.URI;

public class TeamViewModel implements Team {

    private final Team team;
    private final UserAvatarService avatarService;

    public TeamViewModel(Team team, UserAvatarService avatarService) {

        this.team = team;
        this.avatarService = avatarService;
    }
    
    @Override
    public int getId() {
        return team.getId();
    }

    @Override
    public String getName() {
        return team.getName();
    }

    @Override
    public String getMission() {
        return team.getMission();
    }

    @Override
    public String getSummary() {
        return team.getSummary();
    }

    @Override
    public TempoUser getTempoLead() {
        return team.getTempoLead();
    }

    @Override
    @Deprecated
    public ApplicationUser getLead() {
        return team.getLead();
    }

    @Override
    public Program getProgram() {
        return team.getProgram();
    }

    @Override
    public Boolean getIsPublic() {
        return team.getIsPublic();
    }

    public URI getLeadAvatar() {
        // The avatar is fetched without a permission check, and the lead is passed as is, even
        // when the team has none.
        return avatarService.getAvatarUrlNoPermCheck(getTempoLead());
    }
    
    @Override
    public int compareTo(Object o) {
        // Orders by name ignoring case, so Alpha sorts before beta; the argument is cast to Team,
        // so a non-Team argument throws ClassCastException.
        return getName().compareToIgnoreCase(((Team) o).getName());
    }
    
}
