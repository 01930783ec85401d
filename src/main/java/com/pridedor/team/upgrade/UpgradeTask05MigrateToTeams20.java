/*
 * Migrates version-one teams into the current team tables; the task's minor build number is 5.
 * doUpgrade first marks the "Member" role as default. It then creates a new team for each old
 * team, copying the old team's name and summary. Old members holding the member role become a team
 * member record plus a membership at default availability. The other members are gathered into
 * user keys or group names and written to the new team's "tempo.timesheets.approve.timesheet"
 * permission. The generated id of the new team links every member, membership and permission row
 * written for it.
 */
package com.pridedor.team.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.message.Message;
import com.google.common.collect.Lists;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.ao.v2.member.TeamMemberModel;
import com.pridedor.team.ao.v2.membership.TeamMembershipModel;
import com.pridedor.team.ao.v2.permission.TeamPermissionAOService;
import com.pridedor.team.ao.v2.role.TeamRoleModel;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.api.permission.TeamPermission;
import com.pridedor.team.service.util.TeamsConstants;
import com.pridedor.team.upgrade.v1.MemberModelV1;
import com.pridedor.team.upgrade.v1.TeamMemberInfoV1;
import com.pridedor.team.upgrade.v1.TeamModelV1;
import com.pridedor.team.upgrade.v1.TeamRoleV1;

import java.util.Collection;
import java.util.List;

public class UpgradeTask05MigrateToTeams20 extends UpgradeTeams {
    
    private final TeamAOService teamAOService;

    private final TeamPermissionAOService teamPermissionAOService;

    public UpgradeTask05MigrateToTeams20(TeamAOService teamAOService, TeamPermissionAOService teamPermissionAOService,
            ActiveObjects ao) {
        super(ao);
        this.teamAOService = teamAOService;
        this.teamPermissionAOService = teamPermissionAOService;
    }

    @Override
    protected int getMinorBuildNumber() {
        return 5;
    }

    @Override
    public String getShortDescription() {
        return "Migrate team members data to Teams 2.0";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        logNotification();

        // Runs before the team loop. getTeamRole("Member") must return a role, because its id is
        // read without a null check.
        doSetMemberRoleDefault();

        List<TeamModelV1> allTeams = getAllTeams(true);
        for (TeamModelV1 oldTeam : allTeams) {
            log.info("Found team: " + oldTeam.getName() + " (" + oldTeam.getId() + ")");

            TeamModel newTeamModel = new TeamModel();
            newTeamModel.setName(oldTeam.getName());
            newTeamModel.setSummary(oldTeam.getSummary());

            // Every later row for this team uses the id read from the returned model.
            TeamModel newlyCreatedTeam = teamAOService.addTeam(newTeamModel);

            log.info("Migrated team: " + oldTeam.getName() + "(id:" + oldTeam.getId() + ") - newId: " + newlyCreatedTeam.getId());

            //for updating permissions in each team
            Collection<String> groupNames = Lists.newArrayList();
            // Both lists are created fresh for each team, so keys gathered for one team never
            // reach another team's permission.
            Collection<String> userKeys = Lists.newArrayList();

            for (MemberModelV1 member : oldTeam.getMembers()) {
                log.info("Found teammember: " + member.getMemberKey());
                // Only members whose old role type is member become team members. Any other role
                // type feeds the permission lists, split by member type; the log messages call
                // that the old Team Leader role.
                if (TeamRoleV1.Type.member.equals(member.getRoleType())) {
                    log.info("Migrate teammember: " + member.getMemberKey() + " to team member and membership");
                    TeamMemberModel memberModel = new TeamMemberModel();
                    memberModel.setMemberKey(member.getMemberKey());

                    // Any member type other than user, including null, is stored as GROUP.
                    if (TeamMemberInfoV1.Type.user.equals(member.getMemberType())) {
                        memberModel.setType(TeamMember.Type.USER);
                    } else {
                        memberModel.setType(TeamMember.Type.GROUP);
                    }
                    memberModel.setTeamId(newlyCreatedTeam.getId());
                    // Reassigned because the membership below needs the id of the stored member.
                    memberModel = teamAOService.addTeamMember(memberModel);

                    TeamMembershipModel membershipModel = new TeamMembershipModel();
                    membershipModel.setTeamMemberId(memberModel.getId());
                    membershipModel.setTeamId(newlyCreatedTeam.getId());
                    membershipModel.setAvailability(Integer.valueOf(TeamsConstants.DEFAULT_AVAILABILITY));
                    teamAOService.addTeamMembership(membershipModel);
                } else if (TeamMemberInfoV1.Type.user.equals(member.getMemberType())) {
                    userKeys.add(member.getMemberKey());
                } else if (TeamMemberInfoV1.Type.group.equals(member.getMemberType())) {
                    groupNames.add(member.getMemberKey());
                }

                //for timesheets
                log.info("Migrate all groups from old Team Leader role to Approve Timesheet permission for team: " + oldTeam.getName());
                // This call sits inside the member loop, so it runs once per member and passes the
                // lists gathered so far. A team with no old members gets no permission update.
                teamPermissionAOService.updateMemberKeysForTeamPermission("tempo.timesheets.approve.timesheet",
                        TeamPermission.Type.GROUP, groupNames, newlyCreatedTeam.getId());

                log.info("Migrate all users from old Team Leader role to Approve Timesheet permission for team: " + oldTeam.getName());
                teamPermissionAOService.updateMemberKeysForTeamPermission("tempo.timesheets.approve.timesheet",
                        TeamPermission.Type.USER, userKeys, newlyCreatedTeam.getId());
            }
        }
        return null;
    }

    /**
     * Looks up the role named "Member" and asks the service to make it the default. A null result
     * from setDefaultTeamRole is logged as an error instead of thrown, so the migration carries
     * on.
     */
    private void doSetMemberRoleDefault() throws Exception {

        TeamRoleModel memberRole = teamAOService.getTeamRole("Member");

        TeamRoleModel updatedRole = teamAOService.setDefaultTeamRole(memberRole.getId());
        if (updatedRole != null) {
            log.info("Role ID " + updatedRole.getId() + " (\"" + updatedRole.getName() + "\") was marked as default.");
        } else {
            log.error("Failed to mark Member role as default.");
        }
    }
}
