/*
 * Links teams to scopes through the team link REST endpoints and checks listing, reading, lookup
 * by scope, deletion, versions and the status codes of refused calls. team creates a team and
 * returns its id. link posts a link as a given user and returns the whole reply, so a caller can
 * check either its status or its body. values reads one field from each object in a JSON array, as
 * strings in response order. Scope 10000 is the project with key ALPHA, as the versions check
 * shows.
 */
package com.pridedor.team.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pridedor.StartedPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TeamLinkRestTest {
    @RegisterExtension
    static final StartedPlugin plugin = new StartedPlugin();
    private static final String V2 = "/rest/teams/2/";

    private static int team(String name) throws Exception {
        return plugin.call("admin", "POST", V2 + "team", "{\"name\":\"" + name + "\"}").body.getAsJsonObject().get("id").getAsInt();
    }

    /**
     * The scope is sent as a bare JSON number and the type as a string.
     */
    private static StartedPlugin.Reply link(String user, int teamId, String type, int scope) throws Exception {
        return plugin.call(user, "POST", V2 + "team/" + teamId + "/link", "{\"scopeType\":\"" + type + "\",\"scope\":" + scope + "}");
    }

    private static List<String> values(JsonElement array, String field) {
        List<String> values = new ArrayList<>();
        // getAsString renders a numeric field as well, so a scope of 10000 becomes "10000".
        array.getAsJsonArray().forEach(e -> values.add(e.getAsJsonObject().get(field).getAsString()));
        return values;
    }

    @Test
    void aTeamIsLinkedToProjectsAndTheLinksAreListedReadFoundByScopeAndDeleted() throws Exception {
        int teamId = team("Linked");
        // alpha holds the link id, not the project id.
        int alpha = link("admin", teamId, "project", 10000).body.getAsJsonObject().get("id").getAsInt();
        JsonObject beta = link("admin", teamId, "project", 10001).body.getAsJsonObject();
        assertEquals("Linked", beta.get("teamName").getAsString());

        // Links come back in the order they were made.
        assertEquals(List.of("10000", "10001"), values(plugin.call("admin", "GET", V2 + "team/" + teamId + "/link", null).body, "scope"));
        // A link can also be read by its own id, with no team in the path.
        assertEquals(10000, plugin.call("admin", "GET", V2 + "teamlinks/link/" + alpha, null).body.getAsJsonObject().get("scope").getAsLong());
        assertEquals("project", plugin.call("admin", "GET", V2 + "team/" + teamId + "/link/" + alpha, null).body.getAsJsonObject().get("scopeType").getAsString());
        // A team linked to both scopes is found once.
        List<String> teams = values(plugin.call("admin", "GET", V2 + "team/link/scope?scopeType=project&scopeId=10000&scopeId=10001", null).body, "name");
        assertEquals(1, teams.stream().filter("Linked"::equals).count());
        assertTrue(values(plugin.call("admin", "GET", V2 + "team/link/scope/10001?scopeType=project", null).body, "name").contains("Linked"));
        // The links of the scope, of every team.
        JsonElement scopeLinks = plugin.call("admin", "GET", V2 + "team/" + teamId + "/link/scope/10001?scopeType=PROJECT", null).body;
        assertTrue(values(scopeLinks, "teamName").contains("Linked"));
        // Although a team id is in the path, only links of scope 10001 come back.
        assertEquals(Set.of("10001"), Set.copyOf(values(scopeLinks, "scope")));

        assertEquals(200, plugin.call("admin", "DELETE", V2 + "team/" + teamId + "/link/" + alpha, null).status);
        assertEquals(List.of("10001"), values(plugin.call("admin", "GET", V2 + "team/" + teamId + "/link", null).body, "scope"));
        // Deleting a link that is already gone gives 404.
        assertEquals(404, plugin.call("admin", "DELETE", V2 + "team/" + teamId + "/link/" + alpha, null).status);
    }

    @Test
    void aLinkIsDeletedOnlyThroughItsOwnTeam() throws Exception {
        int owner = team("Owner"), other = team("Other");
        int linkId = link("admin", owner, "project", 10000).body.getAsJsonObject().get("id").getAsInt();
        // Deleting through a team that does not own the link reports 404, and the link stays.
        assertEquals(404, plugin.call("admin", "DELETE", V2 + "team/" + other + "/link/" + linkId, null).status);
        assertEquals(List.of("10000"), values(plugin.call("admin", "GET", V2 + "team/" + owner + "/link", null).body, "scope"));
    }

    @Test
    void theVersionsOfTheTeamsLinkedProjectsAreListed() throws Exception {
        int teamId = team("Versions");
        link("admin", teamId, "project", 10000);
        JsonArray versions = plugin.call("admin", "GET", V2 + "teamlinks/team/" + teamId + "/versions", null).body.getAsJsonArray();
        // Only ALPHA is linked so far, so its two versions are listed.
        assertEquals(List.of("Alpha 1.0", "Alpha 2.0"), values(versions, "name"));
        JsonObject first = versions.get(0).getAsJsonObject();
        assertEquals("ALPHA 2024-01-08 2024-03-29 true", first.get("projectKey").getAsString() + " " + first.get("startDate").getAsString()
                + " " + first.get("releaseDate").getAsString() + " " + first.get("released").getAsBoolean());
        link("admin", teamId, "project", 10001);
        // Linking 10001 adds one more version, making 3 in all.
        assertEquals(3, plugin.call("admin", "GET", V2 + "teamlinks/team/" + teamId + "/versions", null).body.getAsJsonArray().size());
        // An unknown team id gives 404.
        assertEquals(404, plugin.call("admin", "GET", V2 + "teamlinks/team/999/versions", null).status);
    }

    @Test
    void linksThatTheRulesRefuseOrHide() throws Exception {
        int teamId = team("Rules");
        link("admin", teamId, "project", 10000);
        // A duplicate link and scope 0 are refused with 400, carol gets 403, and an unknown team
        // gets 404.
        assertEquals(400, link("admin", teamId, "project", 10000).status);
        assertEquals(400, link("admin", teamId, "project", 0).status);
        assertEquals(403, link("carol", teamId, "project", 10001).status);
        assertEquals(404, link("admin", 999, "project", 10001).status);

        // No project has this id: the link is stored, but nobody may browse it.
        JsonObject missing = link("admin", teamId, "project", 99999).body.getAsJsonObject();
        assertEquals(99999, missing.get("scope").getAsLong());
        assertEquals(403, plugin.call("admin", "GET", V2 + "teamlinks/link/" + missing.get("id").getAsInt(), null).status);
        // Jira Software is not installed: a board link is stored but not listed.
        assertEquals(200, link("admin", teamId, "board", 5).status);
        // Only 10000 is listed; both the 99999 link and the board link stored for this team are
        // left out.
        assertEquals(List.of("10000"), values(plugin.call("admin", "GET", V2 + "team/" + teamId + "/link", null).body, "scope"));

        // On this endpoint the type in mixed case is refused, while upper case was accepted on the
        // team's scope-links call.
        assertEquals(400, plugin.call("admin", "GET", V2 + "team/link/scope/10000?scopeType=Project", null).status);
        // Reading an unknown link id gives 404.
        assertEquals(404, plugin.call("admin", "GET", V2 + "teamlinks/link/999", null).status);
    }
}
