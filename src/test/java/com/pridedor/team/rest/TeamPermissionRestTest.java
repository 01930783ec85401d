/*
 * Exercises the team permission and visibility REST endpoints end to end through the started
 * plugin, calling them as different users and checking JSON bodies and status codes. Each test
 * creates its own team through the team helper. It then uses sees to probe whether a user can read
 * that team, and names to compare user lists whatever order the server returns them in. The first
 * test sets a permission key's users and groups and reads them back per team and per user. The
 * second moves a team from private with no explicit viewers, to explicit viewers, and then to
 * public.
 */
package com.pridedor.team.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pridedor.StartedPlugin;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TeamPermissionRestTest {
    /**
     * One started plugin serves both tests of this class, so each test makes its own team to keep
     * its checks apart.
     */
    @RegisterExtension
    static final StartedPlugin plugin = new StartedPlugin();

    /**
     * The permission key that the declared-keys listing and the set and read calls below all refer
     * to.
     */
    private static final String BROWSE = "tempo.teams.browse.team";

    @Test
    void teamPermissionKeysAreSetAndReadForUsersAndGroups() throws Exception {
        int team = team("Keys");
        // The body is a bare JSON boolean, so toString yields true or false; admin holds the
        // manage permission and bob does not.
        assertEquals("true", plugin.call("admin", "GET", "/rest/teams/2/permission/has-manage-teams-permission", null).body.toString());
        assertEquals("false", plugin.call("bob", "GET", "/rest/teams/2/permission/has-manage-teams-permission", null).body.toString());
        // Only the first declared key is checked, so this relies on BROWSE being listed first for
        // a new team.
        JsonObject declared = plugin.call("admin", "GET", "/rest/teams/2/permission/team/" + team, null).body.getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(BROWSE + " Browse team 5", declared.get("id").getAsString() + " " + declared.get("name").getAsString() + " " + declared.get("weight").getAsInt());

        // Only the groups of the PUT's reply are compared here; the users are checked by name
        // through the GET that follows.
        JsonObject set = plugin.call("admin", "PUT", "/rest/teams/2/permission/team/" + team + "/" + BROWSE, "{\"users\":[\"bob\"],\"groups\":[\"testers\"]}").body.getAsJsonObject();
        assertEquals("[\"testers\"]", set.get("groups").toString());
        // alice shows up beside bob though only bob was put; the team was created with
        // JIRAUSER10100 as lead, the key that TeamRestTest reads back as alice.
        assertEquals("[alice, bob]", names(plugin.call("admin", "GET", "/rest/teams/2/permission/team/" + team + "/" + BROWSE, null).body.getAsJsonObject().getAsJsonArray("users")));
        // Called as bob, userteams lists his own key, JIRAUSER10101, with this team and key; the
        // exact match needs bob to hold no other key in any team at this point.
        assertEquals("[{\"userKey\":\"JIRAUSER10101\",\"teamId\":" + team + ",\"permissionKeys\":[\"" + BROWSE + "\"]}]",
                plugin.call("bob", "GET", "/rest/teams/2/permission/userteams", null).body.toString());

        // An unknown team gives 404, while an unknown key on a known team gives 204 with no body.
        assertEquals(404, plugin.call("admin", "GET", "/rest/teams/2/permission/team/999", null).status);
        assertEquals(204, plugin.call("admin", "GET", "/rest/teams/2/permission/team/" + team + "/no.such.key", null).status);
        // A group that does not exist makes the whole PUT fail with 400.
        assertEquals(400, plugin.call("admin", "PUT", "/rest/teams/2/permission/team/" + team + "/" + BROWSE, "{\"groups\":[\"nobody\"]}").status);
        // carol may not change the assignment, even to an empty user list.
        assertEquals(403, plugin.call("carol", "PUT", "/rest/teams/2/permission/team/" + team + "/" + BROWSE, "{\"users\":[]}").status);
    }

    @Test
    void aPrivateTeamIsSeenByItsExplicitUsersAndGroupsOrByAllOnceMadePublic() throws Exception {
        int team = team("Private");
        String path = "/rest/teams/2/visibility/team/" + team;
        // A new team starts private with no explicit users or groups, so neither bob nor carol can
        // read it.
        assertEquals("{\"isPublic\":false,\"users\":[],\"groups\":[]}", plugin.call("admin", "GET", path, null).body.toString());
        assertFalse(sees("bob", team));
        assertFalse(sees("carol", team));

        // Users are sent by key and come back by name, so JIRAUSER10101 is returned as bob.
        JsonObject explicit = plugin.call("admin", "PUT", path + "/explicit", "{\"users\":[\"JIRAUSER10101\"],\"groups\":[\"testers\"]}").body.getAsJsonObject();
        assertEquals("[bob]", names(explicit.getAsJsonArray("users")));
        assertTrue(sees("bob", team));
        // carol is not among the users, so she sees the team only through the testers group.
        assertTrue(sees("carol", team));
        // Being able to see a team is not enough to read or change its visibility settings.
        assertEquals(403, plugin.call("bob", "GET", path, null).status);
        assertEquals(403, plugin.call("bob", "PUT", path + "/explicit", "{\"users\":[]}").status);
        assertEquals(400, plugin.call("admin", "PUT", path + "/explicit", "{\"users\":[\"nobody\"]}").status);
        assertEquals(404, plugin.call("admin", "GET", "/rest/teams/2/visibility/team/999", null).status);

        // Clearing both lists takes carol's access away again; the reply of this call is not
        // checked.
        plugin.call("admin", "PUT", path + "/explicit", "{\"users\":[],\"groups\":[]}");
        assertFalse(sees("carol", team));
        assertEquals(403, plugin.call("carol", "PUT", path, "{\"isPublic\":true}").status);
        // Once admin makes the team public, carol can read it with no explicit entry.
        assertEquals(200, plugin.call("admin", "PUT", path, "{\"isPublic\":true}").status);
        assertTrue(sees("carol", team));
        assertTrue(plugin.call("admin", "GET", path, null).body.getAsJsonObject().get("isPublic").getAsBoolean());
    }

    /**
     * Any status other than 200, including 403 or 404, counts as not seeing the team.
     */
    private static boolean sees(String user, int team) throws Exception {
        return plugin.call(user, "GET", "/rest/teams/2/team/" + team, null).status == 200;
    }

    /**
     * Sorts the names so the server's ordering does not matter, and returns List.toString, for
     * example [alice, bob].
     */
    private static String names(JsonArray users) {
        return users.asList().stream().map(user -> user.getAsJsonObject().get("name").getAsString()).sorted().collect(Collectors.toList()).toString();
    }

    /**
     * Creates a team led by JIRAUSER10100 and returns the id from the POST's reply.
     */
    private static int team(String name) throws Exception {
        return plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"" + name + "\",\"lead\":\"JIRAUSER10100\"}").body.getAsJsonObject().get("id").getAsInt();
    }
}
