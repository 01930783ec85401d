/*
 * Active Objects mapping of the TEAM table, reaching its members through TEAM_TO_MEMBER join rows
 * rather than a column of its own.
 */
package com.pridedor.team.upgrade.v1;

import net.java.ao.Entity;
import net.java.ao.ManyToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Table;
import net.java.ao.schema.Unique;

@Preload
@Table("TEAM")
public interface TeamEntityV1 extends Entity {
    /**
     * The unique constraint lets no two teams share a name.
     */
    @Unique
    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    @ManyToMany(value = TeamToMemberEntityV1.class, reverse = "getTeam", through = "getTeamMember")
    TeamMemberEntityV1[] getTeamMembers();
}
