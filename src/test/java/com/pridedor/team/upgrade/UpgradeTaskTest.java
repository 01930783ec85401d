package com.pridedor.team.upgrade;

import com.atlassian.jira.standin.JiraStandIn;
import com.pridedor.core.permission.DefaultTempoPermissionManager;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.ao.v2.member.TeamMemberModel;
import com.pridedor.team.ao.v2.permission.TeamPermissionAOService;
import com.pridedor.team.ao.v2.role.TeamRoleModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The upgrade tasks as the start runs them on the data of an older version.
 */
class UpgradeTaskTest {
    private static JiraStandIn older;

    @BeforeAll
    static void startOnOlderData() throws Exception {
        older = new JiraStandIn(0, "mem", "older-version-data.json");
    }

    @AfterAll
    static void stop() {
        older.close();
    }

    private static Map<String, List<String>> membersByTeam(JiraStandIn host) {
        TeamAOService teams = host.getComponent(TeamAOService.class);
        Map<String, List<String>> members = new TreeMap<>();
        for (TeamModel team : teams.getTeams()) {
            members.put(team.getName(), teams.getAllTeamMembers(team.getId(), null).stream()
                    .map(m -> m.getType() + ":" + m.getMemberKey()).sorted().collect(Collectors.toList()));
        }
        return members;
    }

    @Test
    void task01And05MoveTheXmlDepartmentsAndTheFirstVersionTeamsToTeams() {
        assertEquals(Map.of("Platform", List.of("USER:JIRAUSER10102"), "Web", List.of("GROUP:developers"), "Quality", List.of("GROUP:testers")),
                membersByTeam(older));
        TeamAOService teams = older.getComponent(TeamAOService.class);
        int platform = teams.getByName("Platform").getId();
        TeamMemberModel carol = teams.getAllTeamMembers(platform, null).iterator().next();
        assertEquals(100, teams.getTeamMembershipsForMember(carol.getId()).get(0).getAvailability());
        assertEquals(List.of("JIRAUSER10101"), List.copyOf(older.getComponent(TeamPermissionAOService.class)
                .getUsersForTeamPermission("tempo.timesheets.approve.timesheet", platform)));
    }

    @Test
    void task04To09LeaveTheRolesWithTheirNewKeysAndMemberAsDefault() {
        Map<String, String> keys = older.getComponent(TeamAOService.class).getTeamRoles().stream()
                .collect(Collectors.toMap(TeamRoleModel::getName, TeamRoleModel::getI18nKey));
        assertEquals("tempo-teams.role.member", keys.get("Member"));
        assertEquals("tempo-teams.role.developer", keys.get("Developer"));
        assertEquals("tempo-teams.role.business.analyst", keys.get("Business Analyst"));
        assertEquals(8, keys.size());
        assertEquals("Member", older.getComponent(TeamAOService.class).getDefaultTeamRole().getName());
    }

    @Test
    void task10MovesTheOldManagePermissionToTheGlobalOne() {
        assertTrue(older.getComponent(TempoPermissionManager.class).hasUserGlobalPermission("GLOBAL_TEMPO_TEAM_ADMINISTRATOR", "JIRAUSER10100"));
        assertEquals(List.of(), older.getComponent(DefaultTempoPermissionManager.class).getGrants("tempo.teams.manage"));
    }

    @Test
    void aFreshDatabaseGetsTheDefaultTeamAndASecondStartRunsNoTaskAgain(@TempDir Path directory) throws Exception {
        String database = directory.resolve("teams").toString();
        try (JiraStandIn fresh = new JiraStandIn(0, database)) {
            assertEquals(Map.of("Default Team", List.of("GROUP:jira-software-users")), membersByTeam(fresh));
            TeamAOService teams = fresh.getComponent(TeamAOService.class);
            teams.deleteTeamRole(teams.getTeamRole("Business Analyst").getId());
        }
        try (JiraStandIn again = new JiraStandIn(0, database)) {
            assertEquals(1, membersByTeam(again).size());
            assertEquals(null, again.getComponent(TeamAOService.class).getTeamRole("Business Analyst"));
        }
        assertTrue(Files.exists(directory.resolve("teams.mv.db")));
    }
}
