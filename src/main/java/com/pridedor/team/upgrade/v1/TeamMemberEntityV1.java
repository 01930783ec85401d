/*
 * Active Objects mapping of the TEAM_MEMBER table, holding a member key with role and member type,
 * and reaching its teams through TEAM_TO_MEMBER join rows.
 */
package com.pridedor.team.upgrade.v1;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.schema.Indexed;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.Table;

@Table("TEAM_MEMBER")
public interface TeamMemberEntityV1 extends Entity {
    TeamRoleV1.Type getRoleType();

    @NotNull
    void setRoleType(TeamRoleV1.Type roleType);

    TeamMemberInfoV1.Type getMemberType();

    @NotNull
    void setMemberType(TeamMemberInfoV1.Type memberType);

    /**
     * Indexed for lookups by key but not unique, so one key can appear in several rows.
     */
    @Indexed
    String getMemberKey();

    @NotNull
    void setMemberKey(String memberKey);

    @ManyToMany(value = TeamToMemberEntityV1.class, through = "getTeam", reverse = "getTeamMember")
    TeamEntityV1[] getTeams();

}
