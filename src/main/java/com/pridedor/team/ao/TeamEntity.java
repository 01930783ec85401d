package com.pridedor.team.ao;

import com.pridedor.team.ao.v2.member.TeamMemberEntity;
import com.pridedor.team.ao.v2.permission.TeamPermissionEntity;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * A team row of the second version of the team model (the first version's teams are in TEAM).
 */
@Table("TEAM_V2")
@Preload
public interface TeamEntity extends Entity {
    /**
     * Column names used in hand-written queries; they follow the accessor names below.
     */
    enum TeamColumns {
        ID, NAME, SUMMARY, LEAD, MISSION_V2, IS_PUBLIC, PROGRAM_ID
    }

    String getName();

    void setName(String name);

    String getSummary();

    void setSummary(String summary);

    String getLead();

    void setLead(String lead);

    String getMissionV2();

    void setMissionV2(String mission);

    boolean getIsPublic();

    void setIsPublic(boolean isPublic);

    ProgramEntity getProgram();

    void setProgram(ProgramEntity program);

    @OneToMany(reverse = "getTeam")
    TeamMemberEntity[] getAllTeamMembers();

    @OneToMany(reverse = "getTeam")
    TeamLinkEntity[] getLinks();

    @OneToMany(reverse = "getTeam")
    TeamPermissionEntity[] getTeamPermissions();
}
