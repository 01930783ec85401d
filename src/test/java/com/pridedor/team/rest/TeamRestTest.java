/*
 * Checks the team REST resource through create, list, update and delete, and its refusal of bad
 * input and unknown callers. The first test follows two teams from creation, through a rename of
 * one and the deletion of the other. It then reads the renamed row straight from the database
 * through the plugin's DataSource to confirm what was stored. The names helper reduces a team list
 * to its names in response order.
 */
package com.pridedor.team.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pridedor.StartedPlugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TeamRestTest {
    @RegisterExtension
    static final StartedPlugin plugin = new StartedPlugin();

    @Test
    void teamsAreCreatedReadListedUpdatedAndDeleted() throws Exception {
        // Red gets a summary and a lead key, while Blue is created with a name only.
        JsonObject red = plugin.call("admin", "POST", "/rest/teams/2/team",
                "{\"name\":\"Red\",\"summary\":\"Red team\",\"lead\":\"JIRAUSER10100\"}").body.getAsJsonObject();
        int blueId = plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"Blue\"}").body.getAsJsonObject().get("id").getAsInt();
        int redId = red.get("id").getAsInt();
        // The create reply expands the lead key into a user object, and JIRAUSER10100 comes back
        // as alice.
        assertEquals("alice", red.getAsJsonObject("leadUser").get("name").getAsString());

        JsonArray teams = plugin.call("admin", "GET", "/rest/teams/2/team?expand=leaduser", null).body.getAsJsonArray();
        // The expected order is by name and includes Default Team, which exists before any call
        // here; this puts Red at index 2.
        assertEquals(List.of("Blue", "Default Team", "Red"), names(teams));
        assertEquals("alice", teams.get(2).getAsJsonObject().getAsJsonObject("leadUser").get("name").getAsString());

        JsonObject updated = plugin.call("admin", "PUT", "/rest/teams/2/team/" + redId,
                "{\"name\":\"Crimson\",\"summary\":\"changed\",\"lead\":\"JIRAUSER10101\"}").body.getAsJsonObject();
        assertEquals("JIRAUSER10101", updated.get("lead").getAsString());
        // The renamed team is read back through the version 1 path, which sees the same team as
        // version 2.
        assertEquals("Crimson", plugin.call("admin", "GET", "/rest/teams/1/team/" + redId, null).body.getAsJsonObject().get("name").getAsString());

        assertEquals(200, plugin.call("admin", "DELETE", "/rest/teams/2/team/" + blueId, null).status);
        // After Blue is deleted, only the renamed team and Default Team remain listed.
        assertEquals(List.of("Crimson", "Default Team"), names(plugin.call("admin", "GET", "/rest/teams/2/team", null).body.getAsJsonArray()));
        // Reads the stored row directly, so the check does not rest on the REST layer's own view;
        // the try block closes the connection and the statement.
        try (Connection connection = plugin.component(DataSource.class).getConnection();
             PreparedStatement select = connection.prepareStatement("SELECT NAME, SUMMARY, LEAD FROM AO_AEFED0_TEAM_V2 WHERE ID = ?")) {
            select.setInt(1, redId);
            ResultSet rows = select.executeQuery();
            assertTrue(rows.next());
            // Name, summary and lead are joined with spaces so one assertion covers all three
            // updated columns.
            assertEquals("Crimson changed JIRAUSER10101", rows.getString(1) + " " + rows.getString(2) + " " + rows.getString(3));
        }
    }

    /**
     * Keeps the response order, so callers that compare with List.of compare the order too.
     */
    private static List<String> names(JsonArray teams) {
        List<String> names = new ArrayList<>();
        teams.forEach(team -> names.add(team.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    @Test
    void invalidTeamsAndCallersAreRefused() throws Exception {
        // An empty name is refused on create and on update; the update to id 99 answers 400 for
        // the name, not 404 for the team.
        assertEquals(400, plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"\"}").status);
        assertEquals(400, plugin.call("admin", "PUT", "/rest/teams/1/team/99", "{\"name\":\"\"}").status);
        plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"Taken\"}");
        // A second team named Taken is refused as a duplicate.
        assertEquals(400, plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"Taken\"}").status);
        // bob's create is refused with 400, not 403.
        assertEquals(400, plugin.call("bob", "POST", "/rest/teams/2/team", "{\"name\":\"Not mine\"}").status);
        assertEquals(404, plugin.call("admin", "DELETE", "/rest/teams/2/team/999", null).status);
        // Both a missing caller and dave get 401 on the listing.
        assertEquals(401, plugin.call(null, "GET", "/rest/teams/2/team", null).status);
        assertEquals(401, plugin.call("dave", "GET", "/rest/teams/2/team", null).status);
    }
}
