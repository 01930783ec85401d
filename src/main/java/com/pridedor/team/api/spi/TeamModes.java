package com.pridedor.team.api.spi;

import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.pridedor.team.api.Team;

import java.util.List;

/**
 * The modes a team page can be shown in (the web items of tempo.team.view.modes).
 */
public interface TeamModes {
    List<SimpleLink> getTeamModes(Team team);
}
