/*
 * Base for the plug-in's upgrade tasks. A subclass supplies the minor build number, which is also
 * the task's build number, and the plug-in key is fixed here. The helpers work on the first
 * version's tables through Active Objects: they create teams, read teams with or without members,
 * and replace the members of one role and member type. Default group names are chosen by
 * preference, with the first listed name used when none of them exists. Team roles are created
 * only when no role has that name.
 */
package com.pridedor.team.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.pridedor.platform.api.user.GroupRepository;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.upgrade.v1.TeamEntityV1;
import com.pridedor.team.upgrade.v1.TeamMemberEntityV1;
import com.pridedor.team.upgrade.v1.TeamMemberInfoV1;
import com.pridedor.team.upgrade.v1.TeamModelV1;
import com.pridedor.team.upgrade.v1.TeamRoleV1;
import com.pridedor.team.upgrade.v1.TeamToMemberEntityV1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.ao.DBParam;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The base of the plug-in's upgrade tasks: the build number is the task's number, and the helpers
 * work on the first version's teams (TEAM, TEAM_MEMBER, TEAM_TO_MEMBER) and on team roles.
 */
public abstract class UpgradeTeams implements PluginUpgradeTask {
    private static final String PLUGIN_KEY = "com.pridedor.tempo-teams";
    /**
     * Listed in order of preference: the first name that exists as a group is used.
     */
    private static final List<String> ADMINISTRATOR_GROUPS = Arrays.asList("jira-administrators");
    private static final List<String> DEVELOPER_GROUPS = Arrays.asList("jira-developers", "jira-software-users", "jira-users");

    protected final Log log = LogFactory.getLog(getClass());
    protected final ActiveObjects ao;

    protected UpgradeTeams(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * getBuildNumber returns this value unchanged, so it decides the order in which tasks run.
     */
    protected abstract int getMinorBuildNumber();

    @Override
    public int getBuildNumber() {
        return getMinorBuildNumber();
    }

    @Override
    public String getPluginKey() {
        return PLUGIN_KEY;
    }

    protected void logNotification() {
        log.info("Running upgrade task " + getBuildNumber() + ": " + getShortDescription());
    }

    /**
     * Logs the count with the message at every hundredth item.
     */
    protected void printProgress(int count, String message) {
        // Only multiples of 100 are logged, including 0. For example, counts 100 and 200 are
        // logged, but 150 is not.
        if (count % 100 == 0) {
            log.info(message + count);
        }
    }

    /**
     * Creates the role unless a role of that name exists; answers how many roles it created.
     */
    protected int createRoleIfNonExistent(String name, String i18nKey, TeamAOService teamAOService) {
        // An existing role with this name is left as it is, so repeated runs do not create
        // duplicates.
        if (teamAOService.getTeamRole(name) != null) {
            return 0;
        }
        teamAOService.createTeamRole(name, i18nKey);
        return 1;
    }

    protected TeamModelV1 addTeam(TeamModelV1 team) {
        // The name goes in as a creation parameter; the description is set afterwards and needs
        // the save() call to be stored.
        TeamEntityV1 entity = ao.create(TeamEntityV1.class, new DBParam("NAME", team.getName()));
        entity.setDescription(team.getSummary());
        entity.save();
        // Returned without members, since a new team has none.
        return new TeamModelV1(entity, false);
    }

    protected List<TeamModelV1> getAllTeams(boolean withMembers) {
        List<TeamModelV1> teams = new ArrayList<>();
        // withMembers false skips loading the member rows of each team.
        for (TeamEntityV1 entity : ao.find(TeamEntityV1.class)) {
            teams.add(new TeamModelV1(entity, withMembers));
        }
        return teams;
    }

    /**
     * Makes the team's members of the role and type exactly the given keys (user keys or group
     * names).
     */
    protected void updateMembers(int teamId, TeamRoleV1.Type roleType, TeamMemberInfoV1.Type memberType, Set<String> memberKeys) {
        TeamEntityV1 team = ao.get(TeamEntityV1.class, teamId);
        // Starts as the wanted keys. Each existing row of this role and type removes its key from
        // the set; a row whose key is not removed, because it is unwanted or already seen once, is
        // deleted with its link. Example: wanted {a, b}, existing rows a and c: c is deleted and b
        // is created.
        Set<String> missingKeys = new HashSet<>(memberKeys);
        for (TeamToMemberEntityV1 link : ao.find(TeamToMemberEntityV1.class, "TEAM_ID = ?", teamId)) {
            TeamMemberEntityV1 member = link.getTeamMember();
            if (member.getRoleType() == roleType && member.getMemberType() == memberType && !missingKeys.remove(member.getMemberKey())) {
                ao.delete(link, member);
            }
        }
        for (String memberKey : missingKeys) {
            // Whatever keys remain had no row, so each gets a member row and a link to the team.
            TeamMemberEntityV1 member = ao.create(TeamMemberEntityV1.class, new DBParam("ROLE_TYPE", roleType),
                    new DBParam("MEMBER_TYPE", memberType), new DBParam("MEMBER_KEY", memberKey));
            // The link refers to the team entity loaded above, so a team id with no team leaves
            // this parameter null.
            ao.create(TeamToMemberEntityV1.class, new DBParam("TEAM_ID", team), new DBParam("TEAM_MEMBER_ID", member));
        }
    }

    protected String getDefaultAdministratorGroupName(GroupRepository groupRepository) {
        return firstExisting(ADMINISTRATOR_GROUPS, groupRepository);
    }

    protected String getDefaultDeveloperGroupName(GroupRepository groupRepository) {
        return firstExisting(DEVELOPER_GROUPS, groupRepository);
    }

    private static String firstExisting(List<String> groupNames, GroupRepository groupRepository) {
        // Falls back to the first listed name even if no such group exists; for example, with no
        // developer group at all, the result is "jira-developers".
        return groupNames.stream().filter(groupRepository::groupExists).findFirst().orElse(groupNames.get(0));
    }
}
