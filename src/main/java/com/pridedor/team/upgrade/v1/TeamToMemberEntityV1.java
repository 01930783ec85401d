/*
 * Join table pairing one team with one member per row, backing the many-to-many accessors on both
 * entities.
 */
package com.pridedor.team.upgrade.v1;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("TEAM_TO_MEMBER")
public interface TeamToMemberEntityV1 extends Entity {
    public void setTeam(TeamEntityV1 team);

    public TeamEntityV1 getTeam();

    public void setTeamMember(TeamMemberEntityV1 teamMember);

    public TeamMemberEntityV1 getTeamMember();
}
