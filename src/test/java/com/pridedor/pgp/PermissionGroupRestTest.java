/*
 * End-to-end tests of the permission-group REST resource and the resolver that other plug-ins
 * call, run against one started plug-in shared through the static extension. Data therefore builds
 * up across tests, and each test creates its own team under a new name. The users are admin;
 * alice, who is the lead with key JIRAUSER10100; bob, JIRAUSER10101; and carol, JIRAUSER10102. The
 * helpers at the end create teams, groups and memberships through the same REST calls that real
 * users make.
 */
package com.pridedor.pgp;

import com.google.common.collect.Sets;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pridedor.StartedPlugin;
import com.pridedor.core.activity.api.IssueActivity;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.pgp.activity.TeamWorklogActionPolicy;
import com.pridedor.team.api.member.TeamMembershipExpanderService;

import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PermissionGroupRestTest {
    @RegisterExtension
    static final StartedPlugin plugin = new StartedPlugin();

    /**
     * Every permission-group call goes under this path, and the team id is appended to it.
     */
    private static final String PG = "/rest/teams/2/permissionGroups/";
    /**
     * A permissions object with all three keys on.
     */
    private static final String ALL_KEYS = "{\"permissions.team.manage\":true,\"permissions.worklog.manage\":true,\"permissions.plan.view\":true}";

    @Test
    void permissionGroupsOfATeamAreCreatedListedUpdatedAndDeleted() throws Exception {
        int team = team("Groups");
        // The group is given a user by key and a group by name; the response names the user, so
        // key JIRAUSER10101 comes back as bob.
        JsonObject created = plugin.call("admin", "POST", PG + "team/" + team, "{\"name\":\"Managers\",\"permissions\":{\"permissions.team.manage\":true,"
                + "\"permissions.plan.view\":false},\"users\":[{\"key\":\"JIRAUSER10101\"}],\"groups\":[{\"name\":\"testers\"}]}").body.getAsJsonObject();
        assertTrue(created.getAsJsonObject("permissions").get("permissions.team.manage").getAsBoolean());
        assertFalse(created.getAsJsonObject("permissions").get("permissions.plan.view").getAsBoolean());
        // Both names are joined so that one assertion checks the user and the group together.
        assertEquals("bob testers", created.getAsJsonArray("users").get(0).getAsJsonObject().get("name").getAsString() + " "
                + created.getAsJsonArray("groups").get(0).getAsJsonObject().get("name").getAsString());
        int id = created.get("id").getAsInt();

        // An update goes to the team path with the group id in the body. The empty users list
        // removes bob and the groups list replaces testers.
        JsonObject updated = plugin.call("admin", "PUT", PG + "team/" + team, "{\"id\":" + id + ",\"name\":\"Leads\",\"permissions\":"
                + "{\"permissions.team.manage\":true},\"users\":[],\"groups\":[{\"name\":\"developers\"}]}").body.getAsJsonObject();
        assertEquals(0, updated.getAsJsonArray("users").size());
        // The list also holds the default groups each team has, so the group is found by name.
        JsonObject listed = named(plugin.call("admin", "GET", PG + "team/" + team, null).body, "Leads");
        assertEquals("Leads developers", listed.get("name").getAsString() + " " + listed.getAsJsonArray("groups").get(0).getAsJsonObject().get("name").getAsString());

        assertEquals(204, plugin.call("admin", "DELETE", PG + "team/" + team + "/" + id, null).status);
        // After deletion, named finds no group called Leads and returns null.
        assertNull(named(plugin.call("admin", "GET", PG + "team/" + team, null).body, "Leads"));
    }

    @Test
    void onlyCallersWithTeamManageAdministerGroupsAndAChangeCountsAtOnce() throws Exception {
        int team = team("Managed");
        // The lead holds the keys of the team's team.lead group.
        assertEquals(200, plugin.call("alice", "GET", PG + "team/" + team, null).status);
        // The lead may also update the team itself through the team resource.
        assertEquals(200, plugin.call("alice", "PUT", "/rest/teams/2/team/" + team, "{\"name\":\"Managed\",\"summary\":\"by the lead\",\"lead\":\"JIRAUSER10100\"}").status);
        // Carol's open-ended membership starting on 2025-01-01 lets her see the team.
        member("carol", team, "2025-01-01", null);   // sees the team, lacks team.manage
        assertEquals(403, plugin.call("carol", "GET", PG + "team/" + team, null).status);
        // A group granting team.manage to carol gives her access to the team's groups at once.
        int id = group(team, "Carol manages", "{\"permissions.team.manage\":true}", "JIRAUSER10102");
        assertEquals(200, plugin.call("carol", "GET", PG + "team/" + team, null).status);
        assertEquals(200, plugin.call("carol", "POST", PG + "team/" + team, "{\"name\":\"By carol\",\"permissions\":{\"permissions.team.manage\":true}}").status);
        // Deleting that group takes carol's right away on the very next call.
        assertEquals(204, plugin.call("admin", "DELETE", PG + "team/" + team + "/" + id, null).status);
        assertEquals(403, plugin.call("carol", "GET", PG + "team/" + team, null).status);

        // A name of only spaces is rejected.
        assertEquals(400, plugin.call("admin", "POST", PG + "team/" + team, "{\"name\":\" \",\"permissions\":{\"permissions.team.manage\":true}}").status);
        // A group with every permission off is rejected.
        assertEquals(400, plugin.call("admin", "POST", PG + "team/" + team, "{\"name\":\"None\",\"permissions\":{\"permissions.team.manage\":false}}").status);
        // "By carol" already exists because carol created it above, so admin gets a duplicate-name
        // error message.
        assertEquals("A permission group with this name already exists.", plugin.call("admin", "POST", PG + "team/" + team,
                "{\"name\":\"By carol\",\"permissions\":{\"permissions.team.manage\":true}}").body.getAsJsonObject().getAsJsonArray("errorMessages").get(0).getAsString());
        // An unknown user key is rejected, and so is an unknown group name in the next call.
        assertEquals(400, plugin.call("admin", "POST", PG + "team/" + team, "{\"name\":\"Ghost\",\"permissions\":{\"permissions.team.manage\":true},\"users\":[{\"key\":\"nobody\"}]}").status);
        assertEquals(400, plugin.call("admin", "POST", PG + "team/" + team, "{\"name\":\"Ghosts\",\"permissions\":{\"permissions.team.manage\":true},\"groups\":[{\"name\":\"nobody\"}]}").status);
        // A team id with no team gives 404.
        assertEquals(404, plugin.call("admin", "GET", PG + "team/999", null).status);
        int other = group(team("Other"), "Elsewhere", "{\"permissions.team.manage\":true}", "JIRAUSER10102");
        // A group of another team is not found under this team's path, for deletion or for update.
        assertEquals(404, plugin.call("admin", "DELETE", PG + "team/" + team + "/" + other, null).status);
        assertEquals(404, plugin.call("admin", "PUT", PG + "team/" + team, "{\"id\":" + other + ",\"name\":\"Moved\",\"permissions\":{\"permissions.team.manage\":true}}").status);
    }

    @Test
    void theCallersPermissionsFollowTheGroupsOverTheMembershipDatesAndTheLicence() throws Exception {
        int team = team("Mine");
        // Bob gets all three keys through this group.
        group(team, "Bob's", ALL_KEYS, "JIRAUSER10101");
        // Carol's membership runs from 2025-01-01 to 2025-03-31 inclusive.
        member("carol", team, "2025-01-01", "2025-03-31");

        // Bob's group holds all three keys, but only team.manage is reported; alice, the lead,
        // gets the same.
        assertEquals("{\"permissions\":[\"permissions.team.manage\"]}", teamPermissions("bob").get(String.valueOf(team)).toString());
        assertEquals("{\"permissions\":[\"permissions.team.manage\"]}", teamPermissions("alice").get(String.valueOf(team)).toString());
        // Carol holds no group, so her answer has no entry for this team.
        assertFalse(teamPermissions("carol").has(String.valueOf(team)));
        // Asking for all three keys answers only team.manage.
        assertEquals("[\"permissions.team.manage\"]", plugin.call("bob", "POST", PG + "myPermissions/teams/",
                "{\"permissions\":[\"permissions.team.manage\",\"permissions.worklog.manage\",\"permissions.plan.view\"]}").body.getAsJsonObject().get("permissions").toString());
        // An unknown permission key is rejected.
        assertEquals(400, plugin.call("bob", "POST", PG + "myPermissions/teams/", "{\"permissions\":[\"permissions.nothing\"]}").status);

        // On 2025-03-31, carol's last day, bob covers her for team.manage; the worklog key lists
        // nobody.
        assertEquals(JsonParser.parseString("{\"permissions.team.manage\":[\"JIRAUSER10102\"],\"permissions.worklog.manage\":[]}"), usersCovered("bob", "2025-03-31"));
        assertTrue(usersCovered("alice", "2025-03-31").getAsJsonObject().getAsJsonArray("permissions.team.manage").contains(JsonParser.parseString("\"JIRAUSER10102\"")));
        // The next day, 2025-04-01, carol is no longer covered.
        assertEquals(JsonParser.parseString("{\"permissions.team.manage\":[],\"permissions.worklog.manage\":[]}"), usersCovered("bob", "2025-04-01"));
        // A date written as 31/03/2025 is rejected.
        assertEquals(400, plugin.call("bob", "POST", PG + "myPermissions/users/", "{\"permissions\":[],\"date\":\"31/03/2025\"}").status);

        JsonObject period = plugin.call("bob", "POST", PG + "myPermissions/", "{\"users\":[\"JIRAUSER10102\"],\"from\":\"2024-12-25\",\"to\":\"2025-01-02\"}")
                .body.getAsJsonObject();
        // The period starts at the membership start rather than the query's 2024-12-25, and ends
        // on 2025-04-01, the day after the inclusive end 2025-03-31.
        assertEquals("[{\"userKey\":\"JIRAUSER10102\",\"teamId\":" + team + ",\"from\":\"2025-01-01\",\"to\":\"2025-04-01\",\"permissions\":[\"permissions.team.manage\"]}]",
                period.get("periodPermissions").toString());
        // A query ending on 2025-01-01 returns nothing, so its to bound does not reach the
        // membership's first day.
        assertEquals("[]", plugin.call("bob", "POST", PG + "myPermissions/", "{\"users\":[\"JIRAUSER10102\"],\"from\":\"2024-12-25\",\"to\":\"2025-01-01\"}")
                .body.getAsJsonObject().get("periodPermissions").toString());
    }

    @Test
    void otherPlugInsResolveTeamPermissionsWithTheWorklogAndPlanKeysOff() throws Exception {
        int team = team("Public calls");
        member("carol", team, "2025-01-01", null);
        // The resolver is taken from the running plug-in's components.
        TeamPermissionResolver resolver = plugin.component(TeamPermissionResolver.class);
        // The lead has the keys of the team.lead group, which holds every key in a new team.

        assertTrue(resolver.hasUserTeamPermission("JIRAUSER10100", team, TempoPermission.TEAM_MANAGE));
        // The lead lacks the worklog and plan keys even though the lead's group holds them.
        assertFalse(resolver.hasUserTeamPermission("JIRAUSER10100", team, TempoPermission.WORKLOG_MANAGE));
        assertFalse(resolver.hasUserTeamPermission("JIRAUSER10100", team, TempoPermission.PLAN_VIEW));
        // Only the lead has team.manage for the team, since carol holds no group.
        assertEquals(Collections.singleton("JIRAUSER10100"), resolver.findUsersWithPermissionForTeams(TempoPermission.TEAM_MANAGE, Collections.singleton(team)));
        // Carol's membership covers 2025-06-01, so the lead counts for her; on 2024-06-01 she is
        // not yet a member and nobody counts.
        assertEquals(Collections.singleton("JIRAUSER10100"), resolver.getUsersWithPermissionForUser("JIRAUSER10102", LocalDateRange.oneDay(new LocalDate(2025, 6, 1)), TempoPermission.TEAM_MANAGE));
        assertEquals(Collections.emptySet(), resolver.getUsersWithPermissionForUser("JIRAUSER10102", LocalDateRange.oneDay(new LocalDate(2024, 6, 1)), TempoPermission.TEAM_MANAGE));
        // Nobody has the worklog key for the team.
        assertEquals(Collections.emptySet(), resolver.findUsersWithPermissionForTeams(TempoPermission.WORKLOG_MANAGE, Collections.singleton(team)));
        assertTrue(resolver.getUserPermissionsForMembers("JIRAUSER10100").hasPermissionForUser("JIRAUSER10102", TempoPermission.TEAM_MANAGE, new LocalDate(2025, 6, 1)));

        // Work assigned to carol on 2025-06-01, inside her membership.
        IssueActivity carolsWork = new IssueActivity() {
            public DateTime getDateTime() {
                return new DateTime(2025, 6, 1, 9, 0);
            }

            public String getAssigneeKey() {
                return "JIRAUSER10102";
            }
        };
        // With the worklog key off, the lead can neither edit nor delete carol's work.
        assertFalse(TeamWorklogActionPolicy.create("JIRAUSER10100", resolver).canEdit(carolsWork));
        assertFalse(TeamWorklogActionPolicy.create("JIRAUSER10100", resolver).canDelete(carolsWork));

        // A current member has the keys of the team.member group while it holds them.
        String groups = PG + "team/" + team;
        // The start of an update body for the default team.member group, using its listed id; each
        // call below appends a permissions object.
        String members = "{\"id\":" + named(plugin.call("admin", "GET", groups, null).body, "team.member").get("id") + ",\"name\":\"team.member\",\"permissions\":";
        assertFalse(resolver.hasUserTeamPermission("JIRAUSER10102", team, TempoPermission.TEAM_MANAGE));
        // Turning team.manage on for team.member gives it to carol at once, and setting an empty
        // object at 1126 takes it away again.
        assertEquals(200, plugin.call("admin", "PUT", groups, members + "{\"permissions.team.manage\":true}}").status);
        assertTrue(resolver.hasUserTeamPermission("JIRAUSER10102", team, TempoPermission.TEAM_MANAGE));
        // Both the lead and carol now count for the team.
        assertEquals(Sets.newHashSet("JIRAUSER10100", "JIRAUSER10102"), resolver.findUsersWithPermissionForTeams(TempoPermission.TEAM_MANAGE, Collections.singleton(team)));
        assertEquals(200, plugin.call("admin", "PUT", groups, members + "{}}").status);
        assertFalse(resolver.hasUserTeamPermission("JIRAUSER10102", team, TempoPermission.TEAM_MANAGE));

        member("bob", team, "2025-01-01", null);
        // The expanded members are bob and carol. The lead, alice, is not in the set because she
        // has no membership.
        assertEquals(Sets.newHashSet("JIRAUSER10101", "JIRAUSER10102"), plugin.component(TeamMembershipExpanderService.class).expandMembers((long) team));
    }

    private JsonObject teamPermissions(String user) throws Exception {
        // The caller's permissions per team, as an object keyed by team id.
        return plugin.call(user, "GET", PG + "myPermissions/teams/", null).body.getAsJsonObject().getAsJsonObject("teamPermissions");
    }

    private JsonElement usersCovered(String user, String date) throws Exception {
        // Asks which users the caller covers for team.manage and worklog.manage on the given date,
        // in yyyy-MM-dd form.
        return plugin.call(user, "POST", PG + "myPermissions/users/", "{\"permissions\":[\"permissions.team.manage\",\"permissions.worklog.manage\"],\"date\":\"" + date + "\"}")
                .body.getAsJsonObject().get("permissions");
    }

    // One of a team's permission groups, which include the default groups every team has.
    private static JsonObject named(JsonElement groups, String name) {
        // Expects the body to be an array; the first group with the exact name wins.
        for (JsonElement group : groups.getAsJsonArray()) {
            if (group.getAsJsonObject().get("name").getAsString().equals(name)) {
                return group.getAsJsonObject();
            }
        }
        // No group of that name returns null.
        return null;
    }

    private static int team(String name) throws Exception {
        // Every team made here has alice, key JIRAUSER10100, as lead; the new team's id is
        // returned.
        return plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"" + name + "\",\"lead\":\"JIRAUSER10100\"}").body.getAsJsonObject().get("id").getAsInt();
    }

    private static int group(int team, String name, String permissions, String userKey) throws Exception {
        // The group gets exactly one user, by key, and the new group's id is returned.
        return plugin.call("admin", "POST", PG + "team/" + team, "{\"name\":\"" + name + "\",\"permissions\":" + permissions
                + ",\"users\":[{\"key\":\"" + userKey + "\"}]}").body.getAsJsonObject().get("id").getAsInt();
    }

    // A membership in the Member role through the REST, the end inclusive (null: open).
    private static void member(String user, int team, String from, String to) throws Exception {
        // Role id 1 is the Member role, with availability 100; any status other than 200 fails the
        // calling test.
        assertEquals(200, plugin.call("admin", "POST", "/rest/teams/2/team/" + team + "/member", "{\"member\":{\"name\":\"" + user + "\",\"type\":\"USER\"},\"membership\":"
                + "{\"dateFrom\":\"" + from + "\",\"dateTo\":" + (to == null ? "null" : "\"" + to + "\"") + ",\"availability\":\"100\",\"role\":{\"id\":1}}}").status);
    }
}
