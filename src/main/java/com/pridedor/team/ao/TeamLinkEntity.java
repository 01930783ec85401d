package com.pridedor.team.ao;

import com.pridedor.team.api.link.TeamLink;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

/**
 * A link from a team to a project or a board (the scope).
 */
@Table("TEAM_LINK")
@Preload
public interface TeamLinkEntity extends Entity {
    /**
     * Column names used in hand-written queries; they follow the accessor names below.
     */
    enum LinkColumns {
        ID, TEAM_ID, SCOPE, TYPE
    }

    @NotNull
    TeamEntity getTeam();

    void setTeam(TeamEntity team);

    long getScope();

    void setScope(long scope);

    @NotNull
    TeamLink.Type getType();

    void setType(TeamLink.Type type);
}
