/*
 * Checks the GraphQL endpoint's team query. A team is set up through the teams REST resource with
 * a lead, one member and a program, then read back in a single query and compared field by field,
 * and an id with no team gives a null result.
 */
package com.pridedor.team.graphql;

import com.google.gson.JsonObject;
import com.pridedor.StartedPlugin;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TeamGraphQLTest {
    @RegisterExtension
    static final StartedPlugin plugin = new StartedPlugin();

    @Test
    void aTeamIsReadWithItsLeadMembersLinksAndProgram() throws Exception {
        int id = plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"Red\",\"lead\":\"JIRAUSER10100\"}").body.getAsJsonObject().get("id").getAsInt();
        // bob joins as a USER member at 80 availability with role id 1.
        plugin.call("admin", "POST", "/rest/teams/2/team/" + id + "/member", "{\"member\":{\"name\":\"bob\",\"type\":\"USER\"},"
                + "\"membership\":{\"dateFrom\":\"2026-01-01\",\"availability\":\"80\",\"role\":{\"id\":1}}}");
        plugin.call("admin", "POST", "/rest/teams/2/program", "{\"name\":\"Prog\",\"teams\":[{\"name\":\"Red\"}]}");
        // The query has no double quotes, so it can sit unescaped inside the JSON string below.
        String query = "{ team(id: " + id + ") { name lead { username } teamMembers { username role commitment } links { scope } program { name } } }";
        JsonObject team = plugin.call("admin", "POST", "/rest/teams-graphql/1/", "{\"query\":\"" + query + "\"}").body
                .getAsJsonObject().getAsJsonObject("data").getAsJsonObject("team");
        // The lead was set by user key and comes back as the username alice.
        assertEquals("alice", team.getAsJsonObject("lead").get("username").getAsString());
        // The availability string 80 comes back as the number 80 under commitment, and role id 1
        // comes back as the role's name, Member.
        assertEquals("{\"username\":\"bob\",\"role\":\"Member\",\"commitment\":80}", team.getAsJsonArray("teamMembers").get(0).toString());
        assertEquals(0, team.getAsJsonArray("links").size());
        assertEquals("Prog", team.getAsJsonObject("program").get("name").getAsString());
        // The test expects no team with id 9, so data.team is JSON null rather than an error.
        assertTrue(plugin.call("admin", "POST", "/rest/teams-graphql/1/", "{\"query\":\"{ team(id: 9) { name } }\"}").body
                .getAsJsonObject().getAsJsonObject("data").get("team").isJsonNull());
    }
}
