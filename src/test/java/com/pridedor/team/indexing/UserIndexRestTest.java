/*
 * Tests the user index search against a started host. Teams, roles and group memberships are made
 * through the teams REST resource, and users and groups through the host's own REST API. The
 * search is then asked by team, role, group or user key, as different callers, and returns a page
 * with total, maxResults and values whose content depends on the caller. The first test asks for a
 * rebuild, while the later ones rely on the host's events reaching the index as each change is
 * made.
 */
package com.pridedor.team.indexing;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.JsonObject;
import com.pridedor.StartedPlugin;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UserIndexRestTest {
    @RegisterExtension
    static final StartedPlugin plugin = new StartedPlugin();
    /**
     * Prefix of the host's REST API, used here for users and groups.
     */
    private static final String ADMIN = "/rest/api/2/";

    /**
     * Calls as admin and returns the body as an object. The status is not checked, so a failed
     * call shows up only when a field is read from the body.
     */
    private static JsonObject post(String path, String json) throws Exception {
        return plugin.call("admin", "POST", path, json).body.getAsJsonObject();
    }

    private static int team(String name) throws Exception {
        return post("/rest/teams/2/team", "{\"name\":\"" + name + "\"}").get("id").getAsInt();
    }

    private static int role(String name) throws Exception {
        return post("/rest/teams/2/role", "{\"name\":\"" + name + "\"}").get("id").getAsInt();
    }

    /**
     * Adds the whole group as a GROUP member with 100 availability and the given role; no start
     * date is sent.
     */
    private static void addGroup(int team, String group, int role) throws Exception {
        post("/rest/teams/2/team/" + team + "/member", "{\"member\":{\"name\":\"" + group + "\",\"type\":\"GROUP\"},"
                + "\"membership\":{\"availability\":\"100\",\"role\":{\"id\":" + role + "}}}");
    }

    // A new user of the host, in a new group (the host's administration publishes its events).
    private static String userInGroup(String name, String group) throws Exception {
        // The group is made first so that the membership call below has a group to add to. The
        // user's key, not the name, is returned, because searches by userKeys need it.
        post(ADMIN + "group", "{\"name\":\"" + group + "\"}");
        String key = post(ADMIN + "user", "{\"name\":\"" + name + "\",\"password\":\"" + name + "\"}").get("key").getAsString();
        post(ADMIN + "group/user?groupname=" + group, "{\"name\":\"" + name + "\"}");
        return key;
    }

    /**
     * Searches as the given user, whose permissions shape the result.
     */
    private static JsonObject search(String user, String json) throws Exception {
        return plugin.call(user, "POST", "/rest/teams/3/indexing/search/users", json).body.getAsJsonObject();
    }

    /**
     * Names of the page's values, in the order returned.
     */
    private static List<String> names(JsonObject page) {
        List<String> names = new ArrayList<>();
        page.getAsJsonArray("values").forEach(u -> names.add(u.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    @Test
    void usersAreFoundByTeamRoleAndGroupPageByPageAfterARebuild() throws Exception {
        int role = role("Indexer");
        int team = team("Index team");
        addGroup(team, "developers", role);
        // Rebuilds the index before the searches below.
        assertEquals(200, plugin.call("admin", "POST", "/rest/teams/3/indexing/users", null).status);
        // With startAt 1 and maxResults 1, the page holds the second of the team's two users, bob,
        // while total still counts both.
        JsonObject page = search("admin", "{\"teamIds\":[" + team + "],\"startAt\":1,\"maxResults\":1}");
        assertEquals("2 [bob]", page.get("total") + " " + names(page));
        // The role given to the group matches alice and bob both by id and by name, and the host
        // group testers is expected to yield only carol.
        assertEquals(List.of("alice", "bob"), names(search("admin", "{\"roleIds\":[" + role + "],\"maxResults\":9}")));
        assertEquals(List.of("alice", "bob"), names(search("admin", "{\"roleNames\":[\"Indexer\"],\"maxResults\":9}")));
        assertEquals(List.of("carol"), names(search("admin", "{\"groupNames\":[\"testers\"],\"maxResults\":9}")));
    }

    @Test
    void listenersKeepTheIndexCurrentAndGiveNewTeamsTheirDefaultPermissionGroups() throws Exception {
        // the start enabled the plug-in, whose listener indexed the users
        assertNotNull(plugin.component(PluginSettingsFactory.class).createSettingsForKey("Tempo.EventConfig").get("UsersIndexedTimestamp"));
        // A new team comes with three permission groups, in this order: lead, member and admin.
        int team = team("Listened team");
        List<String> groups = new ArrayList<>();
        plugin.call("admin", "GET", "/rest/teams/2/permissionGroups/team/" + team, null).body.getAsJsonArray()
                .forEach(g -> groups.add(g.getAsJsonObject().get("name").getAsString()));
        assertEquals(List.of("team.lead", "team.member", "team.admin"), groups);

        int role = role("Listener");
        post(ADMIN + "group", "{\"name\":\"listeners\"}");
        addGroup(team, "listeners", role);
        // gus is created and put in the group after the group joined the team, so only the event
        // listeners can bring him into the index.
        post(ADMIN + "user", "{\"name\":\"gus\",\"password\":\"gus\"}");
        post(ADMIN + "group/user?groupname=listeners", "{\"name\":\"gus\"}");
        assertEquals(List.of("gus"), names(search("admin", "{\"teamIds\":[" + team + "],\"maxResults\":9}")));
        // Renaming the role updates its members' index entries, so the new name finds gus.
        plugin.call("admin", "PUT", "/rest/teams/2/role/" + role, "{\"name\":\"Listener renamed\"}");
        assertEquals(List.of("gus"), names(search("admin", "{\"roleNames\":[\"Listener renamed\"],\"maxResults\":9}")));
    }

    @Test
    void aNewGroupMembershipCountsAtOnceInTheCallersTeamPermissions() throws Exception {
        int team = team("Managed by a group");
        post(ADMIN + "group", "{\"name\":\"managers\"}");
        // The permission group grants team manage to members of managers; bob joins that group
        // only later.
        post("/rest/teams/2/permissionGroups/team/" + team, "{\"name\":\"Group managers\",\"permissions\":{\"permissions.team.manage\":true},"
                + "\"groups\":[{\"name\":\"managers\"}]}");
        String mine = "/rest/teams/2/permissionGroups/myPermissions/teams/";
        assertFalse(plugin.call("bob", "GET", mine, null).body.getAsJsonObject().getAsJsonObject("teamPermissions").has(String.valueOf(team)));
        post(ADMIN + "group/user?groupname=managers", "{\"name\":\"bob\"}");
        // bob's permissions include the team as soon as he joins the group, with no rebuild in
        // between.
        assertTrue(plugin.call("bob", "GET", mine, null).body.getAsJsonObject().getAsJsonObject("teamPermissions").has(String.valueOf(team)));
    }

    @Test
    void aUserTheCallerSeesThroughNoTeamDoesNotComeBack() throws Exception {
        String hal = userInGroup("hal", "hidden");
        // The team's lead is given by key, and adding the hidden group makes hal a member of the
        // team.
        int hidden = post("/rest/teams/2/team", "{\"name\":\"Hidden team\",\"lead\":\"JIRAUSER10102\"}").get("id").getAsInt();
        addGroup(hidden, "hidden", role("Hidden"));
        String ivy = post(ADMIN + "user", "{\"name\":\"ivy\",\"password\":\"ivy\"}").get("key").getAsString();
        String byKeys = "{\"userKeys\":[\"" + hal + "\",\"" + ivy + "\"],\"maxResults\":9}";
        // admin gets both users by key. bob gets neither, by key or by asking for the hidden team,
        // while carol gets hal through that team.
        assertEquals(List.of("hal", "ivy"), names(search("admin", byKeys)));
        assertEquals(List.of(), names(search("bob", byKeys)));
        assertEquals(List.of(), names(search("bob", "{\"teamIds\":[" + hidden + "],\"maxResults\":9}")));
        assertEquals(List.of("hal"), names(search("carol", "{\"teamIds\":[" + hidden + "],\"maxResults\":9}")));
    }

    @Test
    void directoryChangesReachTheIndex() throws Exception {
        String jo = userInGroup("jo", "doomed");
        int team = team("Directory team");
        addGroup(team, "doomed", role("Doomed"));
        String byTeam = "{\"teamIds\":[" + team + "],\"maxResults\":9}";
        assertEquals(List.of("jo"), names(search("admin", byTeam)));
        // Deleting the group takes its members out of the team's results.
        plugin.call("admin", "DELETE", ADMIN + "group?groupname=doomed", null);
        assertEquals(List.of(), names(search("admin", byTeam)));

        String byKey = "{\"userKeys\":[\"" + jo + "\"],\"maxResults\":9}";
        // A new display name shows in the next search; deactivating the user hides them, and
        // reactivating brings them back.
        plugin.call("admin", "PUT", ADMIN + "user?username=jo", "{\"displayName\":\"Jo Jensen\"}");
        assertEquals("Jo Jensen", search("admin", byKey).getAsJsonArray("values").get(0).getAsJsonObject().get("displayName").getAsString());
        plugin.call("admin", "PUT", ADMIN + "user?username=jo", "{\"active\":false}");
        assertEquals(List.of(), names(search("admin", byKey)));
        plugin.call("admin", "PUT", ADMIN + "user?username=jo", "{\"active\":true}");
        assertEquals(List.of("jo"), names(search("admin", byKey)));
    }

    @Test
    void aUserRemovedFromAGroupLeavesTheGroupsTeams() throws Exception {
        userInGroup("kim", "leavers");
        int team = team("Left team");
        addGroup(team, "leavers", role("Leaver"));
        String byTeam = "{\"teamIds\":[" + team + "],\"maxResults\":9}";
        assertEquals(List.of("kim"), names(search("admin", byTeam)));
        // Taking kim out of the group takes kim out of the team's results.
        plugin.call("admin", "DELETE", ADMIN + "group/user?groupname=leavers&username=kim", null);
        assertEquals(List.of(), names(search("admin", byTeam)));
    }

    @Test
    void searchDatesAreCheckedAndNoBodyGivesTheFirstEmptyPage() throws Exception {
        String path = "/rest/teams/3/indexing/search/users";
        // A month of 13 and a to date before the from date are refused with 400; equal from and to
        // dates are accepted.
        assertEquals(400, plugin.call("bob", "POST", path, "{\"from\":\"2025-13-01\"}").status);
        assertEquals(400, plugin.call("bob", "POST", path, "{\"from\":\"2025-02-01\",\"to\":\"2025-01-31\"}").status);
        assertEquals(200, plugin.call("bob", "POST", path, "{\"from\":\"2025-02-01\",\"to\":\"2025-02-01\"}").status);
        // No body at all gives a page with maxResults 0 and no values.
        JsonObject none = plugin.call("bob", "POST", path, null).body.getAsJsonObject();
        assertEquals("0 []", none.get("maxResults") + " " + names(none));
    }
}
