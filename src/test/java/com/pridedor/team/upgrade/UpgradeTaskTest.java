package com.pridedor.team.upgrade;

import com.atlassian.jira.standin.JiraStandIn;
import com.atlassian.jira.config.managedconfiguration.ConfigurationItemAccessLevel;
import com.atlassian.jira.config.managedconfiguration.ManagedConfigurationItemService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.persistence.CustomFieldValuePersister;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.screen.FieldScreenLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.pridedor.core.permission.DefaultTempoPermissionManager;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.pgp.repositories.PermissionGroupRepository;
import com.pridedor.pgp.services.PermissionGroup;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.ao.v2.member.TeamMemberModel;
import com.pridedor.team.ao.v2.permission.TeamPermissionAOService;
import com.pridedor.team.ao.v2.role.TeamRoleModel;
import com.pridedor.team.api.TeamCustomFieldService;
import com.pridedor.team.api.role.TeamRoleCustomFieldService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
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
    /**
     * Static so that every test method shares the single start made in startOnOlderData; stop
     * closes it after the last test.
     */
    private static JiraStandIn older;

    @BeforeAll
    static void startOnOlderData() throws Exception {
        older = new JiraStandIn(0, "mem", "older-version-data.json");
    }

    @AfterAll
    static void stop() {
        older.close();
    }

    // A start on the older version's data with one text changed.
    private static JiraStandIn olderWith(Path directory, String text, String replacement) throws Exception {
        // The caller owns the returned instance and must close it. String.replace changes every
        // occurrence of text, and if text does not occur, the copy is unchanged without any error.
        Path data = directory.resolve("older-data.json");
        Files.writeString(data, new String(JiraStandIn.class.getResourceAsStream("/older-version-data.json").readAllBytes(),
                StandardCharsets.UTF_8).replace(text, replacement));
        // The edited file is passed by its path, where the shared instance is given the resource
        // name instead.
        return new JiraStandIn(0, "mem", data.toString());
    }

    /**
     * A TreeMap orders teams by name, and a second team with the same name would overwrite the
     * first. Each member becomes "TYPE:key", for example "USER:JIRAUSER10102", sorted so that the
     * lists compare regardless of store order.
     */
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
        // Map.equals compares entries only, so the TreeMap matches this Map.of regardless of
        // iteration order.
        assertEquals(Map.of("Platform", List.of("USER:JIRAUSER10102"), "Web", List.of("GROUP:developers"), "Quality", List.of("GROUP:testers")),
                membersByTeam(older));
        TeamAOService teams = older.getComponent(TeamAOService.class);
        int platform = teams.getByName("Platform").getId();
        TeamMemberModel carol = teams.getAllTeamMembers(platform, null).iterator().next();
        assertEquals(100, teams.getTeamMembershipsForMember(carol.getId()).get(0).getAvailability());
        // List.copyOf turns whatever collection the service returns into a List, so it can equal
        // List.of.
        assertEquals(List.of("JIRAUSER10101"), List.copyOf(older.getComponent(TeamPermissionAOService.class)
                .getUsersForTeamPermission("tempo.timesheets.approve.timesheet", platform)));
    }

    @Test
    void task01StartsNoDefaultTeamWhenTheDepartmentsCannotBeRead(@TempDir Path directory) throws Exception {
        // In Java this text is id=\"1\", with quotes escaped inside a JSON string; it becomes
        // id=\"one\", a non-numeric id. Only Platform is expected, so no team is made from the
        // unreadable departments and no default team is added either.
        try (JiraStandIn unreadable = olderWith(directory, "id=\\\"1\\\"", "id=\\\"one\\\"")) {
            assertEquals(List.of("Platform"), List.copyOf(membersByTeam(unreadable).keySet()));
        }
    }

    @Test
    void task04To09LeaveTheRolesWithTheirNewKeysAndMemberAsDefault() {
        // Collectors.toMap throws on a duplicate name, so this line also checks that role names
        // are unique.
        Map<String, String> keys = older.getComponent(TeamAOService.class).getTeamRoles().stream()
                .collect(Collectors.toMap(TeamRoleModel::getName, TeamRoleModel::getI18nKey));
        assertEquals("tempo-teams.role.member", keys.get("Member"));
        assertEquals("tempo-teams.role.developer", keys.get("Developer"));
        assertEquals("tempo-teams.role.business.analyst", keys.get("Business Analyst"));
        // Besides the three keys checked above, there must be exactly eight roles in all.
        assertEquals(8, keys.size());
        assertEquals("Member", older.getComponent(TeamAOService.class).getDefaultTeamRole().getName());
    }

    @Test
    void task10MovesTheOldManagePermissionToTheGlobalOne() {
        assertTrue(older.getComponent(TempoPermissionManager.class).hasUserGlobalPermission("GLOBAL_TEMPO_TEAM_ADMINISTRATOR", "JIRAUSER10100"));
        // The old permission key must have no grants left after its holders are moved to the
        // global permission.
        assertEquals(List.of(), older.getComponent(DefaultTempoPermissionManager.class).getGrants("tempo.teams.manage"));
    }

    @Test
    void task08DeprecatesTheOldTeamFieldsAndMovesTheirValuesToANewLockedOne() {
        CustomFieldManager fields = older.getComponent(CustomFieldManager.class);
        List<String> names = fields.getCustomFieldObjects().stream().map(CustomField::getName).collect(Collectors.toList());
        // The list is compared in the order getCustomFieldObjects returns it, so the test depends
        // on that order as well as on the names.
        assertEquals(List.of("Team[deprecated, this field is no longer being used]", "Teams[deprecated, this field is no longer being used]",
                "Team", "Team Role"), names);
        CustomField team = older.getComponent(TeamCustomFieldService.class).getTeamCf().get();
        IssueManager issues = older.getComponent(IssueManager.class);
        // Both values are joined into one string so a single assertion checks both issues: ALPHA-1
        // must hold 1 and BETA-1 must hold 2.
        assertEquals("1 2", team.getValue(issues.getIssueObject("ALPHA-1")) + " " + team.getValue(issues.getIssueObject("BETA-1")));
        assertEquals(ConfigurationItemAccessLevel.LOCKED,
                older.getComponent(ManagedConfigurationItemService.class).getManagedCustomField(team).getConfigurationItemAccessLevel());
        // Only the first tab of the first screen is read. Expecting exactly "summary" means
        // neither the old team fields nor the new one remain on it.
        List<String> screen = older.getComponent(FieldScreenManager.class).getFieldScreens().get(0).getTabs().get(0)
                .getFieldScreenLayoutItems().stream().map(FieldScreenLayoutItem::getFieldId).collect(Collectors.toList());
        assertEquals(List.of("summary"), screen);
    }

    @Test
    void task08MovesTheValuesOfAnOldFieldWhoseNameHasASpace(@TempDir Path directory) throws Exception {
        // Renames the field "Teams" in the data to "Old Teams". BETA-1 must still receive 2, so
        // the move must not depend on the name having no space.
        try (JiraStandIn spaced = olderWith(directory, "\"name\": \"Teams\"", "\"name\": \"Old Teams\"")) {
            CustomField team = spaced.getComponent(TeamCustomFieldService.class).getTeamCf().get();
            assertEquals("2", team.getValue(spaced.getComponent(IssueManager.class).getIssueObject("BETA-1")));
        }
    }

    @Test
    void task11StoresInheritOnSubTasksWithoutATeam() throws Exception {
        CustomField team = older.getComponent(TeamCustomFieldService.class).getTeamCf().get();
        // ALPHA-3 is the sub-task with no team, and the persister must hold exactly the one raw
        // value INHERIT for it.
        assertEquals(List.of("INHERIT"), older.getComponent(CustomFieldValuePersister.class)
                .getValues(team, older.getComponent(IssueManager.class).getIssueObject("ALPHA-3").getId()));
        // the index follows: Platform's issues include the sub-task
        HttpRequest issues = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + older.getPort() + "/rest/teams/2/field/1/issues"))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build();
        // The body is compared as raw text, so both the order and the JSON formatting of the two
        // keys must match exactly.
        assertEquals("[\"ALPHA-1\",\"ALPHA-3\"]", HttpClient.newHttpClient().send(issues, HttpResponse.BodyHandlers.ofString()).body());
    }

    @Test
    void task12And13AddTheLockedTeamRoleFieldAndTheDefaultPermissionGroupsGrants() {
        CustomField teamRole = older.getComponent(TeamRoleCustomFieldService.class).getTeamRoleCustomField().get();
        assertTrue(older.getComponent(ManagedConfigurationItemService.class).getManagedCustomField(teamRole).isManaged());
        int platform = older.getComponent(TeamAOService.class).getByName("Platform").getId();
        // Keys by group name and counts the granted permissions, so a duplicate group name would
        // make toMap throw.
        Map<String, Integer> grants = older.getComponent(PermissionGroupRepository.class).findPermissionGroupsForTeam(platform).stream()
                .collect(Collectors.toMap(PermissionGroup::getName, group -> group.getGrantedPermissions().size()));
        // The counts must match exactly: 7 for team.lead, 1 for team.member and 0 for team.admin.
        assertEquals(Map.of("team.lead", 7, "team.member", 1, "team.admin", 0), grants);
    }

    @Test
    void aFreshDatabaseGetsTheDefaultTeamAndASecondStartRunsNoTaskAgain(@TempDir Path directory) throws Exception {
        // A path inside the temporary directory, so the second start reopens the data written by
        // the first.
        String database = directory.resolve("teams").toString();
        try (JiraStandIn fresh = new JiraStandIn(0, database)) {
            // With no older data, the only team expected is "Default Team", whose one member is
            // the group jira-software-users.
            assertEquals(Map.of("Default Team", List.of("GROUP:jira-software-users")), membersByTeam(fresh));
            TeamAOService teams = fresh.getComponent(TeamAOService.class);
            // Deleting a role before the first instance closes lets the second start show whether
            // the task that creates roles runs again.
            teams.deleteTeamRole(teams.getTeamRole("Business Analyst").getId());
        }
        try (JiraStandIn again = new JiraStandIn(0, database)) {
            // Still one team, so the default team is not created a second time.
            assertEquals(1, membersByTeam(again).size());
            // getTeamRole gives null for a name with no role, which shows the deleted role was not
            // recreated.
            assertEquals(null, again.getComponent(TeamAOService.class).getTeamRole("Business Analyst"));
        }
    }
}
