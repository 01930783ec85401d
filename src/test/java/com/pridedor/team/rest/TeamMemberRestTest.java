package com.pridedor.team.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pridedor.StartedPlugin;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TeamMemberRestTest {
    @RegisterExtension
    static final StartedPlugin plugin = new StartedPlugin();
    private static final String TEAM = "/rest/teams/2/team/";

    @BeforeAll
    static void teamsAndRole() throws Exception {
        plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"Red\"}");
        plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"Blue\"}");
        plugin.call("admin", "POST", "/rest/teams/2/role", "{\"name\":\"Developer\"}");
    }

    private static JsonObject addMember(int teamId, String member, String membership) throws Exception {
        return plugin.call("admin", "POST", TEAM + teamId + "/member", "{\"member\":" + member + ",\"membership\":" + membership + "}").body.getAsJsonObject();
    }

    private static List<String> names(JsonElement members) {
        List<String> names = new ArrayList<>();
        members.getAsJsonArray().forEach(m -> names.add(m.getAsJsonObject().getAsJsonObject("member").get("name").getAsString()));
        return names;
    }

    @Test
    void membersAreAddedListedChangedDeactivatedAndRemoved() throws Exception {
        String role = "\"role\":{\"id\":1}";
        JsonObject alice = addMember(1, "{\"name\":\"alice\",\"type\":\"USER\"}", "{\"dateFrom\":\"2026-01-01\",\"availability\":\"80\"," + role + "}");
        JsonObject bob = addMember(1, "{\"key\":\"JIRAUSER10101\",\"type\":\"USER\"}", "{\"dateFrom\":\"2026-02-01\",\"availability\":\"100\"," + role + "}");
        addMember(1, "{\"name\":\"testers\",\"type\":\"GROUP\"}", "{\"dateFrom\":\"2026-03-01\",\"availability\":\"100\"," + role + "}");
        assertEquals(List.of("testers"), names(plugin.call("admin", "GET", TEAM + "1/member?type=GROUP", null).body));
        assertEquals(List.of("alice", "bob", "carol"), names(plugin.call("admin", "GET", TEAM + "1/member?type=USER&onlyActive=true", null).body));
        assertEquals("bob", plugin.call("admin", "GET", TEAM + "1/member/" + bob.get("id").getAsInt(), null).body.getAsJsonObject()
                .getAsJsonObject("member").get("name").getAsString());
        assertEquals(3, plugin.call("admin", "POST", TEAM + "members", "{\"ids\":[1],\"onlyActive\":true}").body.getAsJsonArray().size());

        int aliceId = alice.get("id").getAsInt();
        int membershipId = alice.getAsJsonObject("membership").get("id").getAsInt();
        JsonObject changed = plugin.call("admin", "PUT", TEAM + "1/member/" + aliceId + "/membership/" + membershipId,
                "{\"dateFrom\":\"2026-01-01\",\"dateTo\":\"2026-06-30\",\"availability\":\"50\"," + role + "}").body.getAsJsonObject();
        assertEquals("2026-06-30 50", changed.get("dateToANSI").getAsString() + " " + changed.get("availability").getAsString());
        JsonObject added = plugin.call("admin", "POST", TEAM + "1/member/" + aliceId + "/membership",
                "{\"dateFrom\":\"2026-08-01\",\"availability\":\"20\"," + role + "}").body.getAsJsonObject();
        assertEquals(aliceId, added.get("teamMemberId").getAsInt());
        assertEquals(2, plugin.call("admin", "GET", TEAM + "1/member/" + aliceId + "/membership", null).body.getAsJsonArray().size());

        int bobId = bob.get("id").getAsInt();
        assertEquals("past", plugin.call("admin", "PUT", TEAM + "1/member/" + bobId + "/deactivate", null).body.getAsJsonObject().get("status").getAsString());
        assertEquals(200, plugin.call("admin", "DELETE", TEAM + "1/member/" + bobId, null).status);
        assertEquals(404, plugin.call("admin", "GET", TEAM + "1/member/" + bobId, null).status);
    }

    @Test
    void membershipUpdatesTakeTheirIdsFromThePath() throws Exception {
        JsonObject carol = addMember(2, "{\"name\":\"carol\",\"type\":\"USER\"}", "{\"dateFrom\":\"2026-01-01\",\"availability\":\"100\",\"role\":{\"id\":1}}");
        JsonObject updated = plugin.call("admin", "PUT", TEAM + "2/member/" + carol.get("id").getAsInt(),
                "{\"member\":{\"type\":\"USER\"},\"membership\":{\"id\":" + carol.getAsJsonObject("membership").get("id").getAsInt()
                        + ",\"dateFrom\":\"2026-01-01\",\"availability\":\"40\",\"role\":{\"id\":1}}}").body.getAsJsonObject();
        assertEquals("40", updated.getAsJsonObject("membership").get("availability").getAsString());
    }

    @Test
    void membershipsThatBreakTheRulesAreRefused() throws Exception {
        JsonObject dave = addMember(2, "{\"name\":\"dave\",\"type\":\"USER\"}", "{\"dateFrom\":\"2026-01-01\",\"availability\":\"100\",\"role\":{\"id\":1}}");
        assertEquals("The user has no access to the application.", dave.getAsJsonObject("errors").get("user").getAsString());
        JsonObject alice = addMember(2, "{\"name\":\"alice\",\"type\":\"USER\"}", "{\"dateFrom\":\"2026-01-01\",\"dateTo\":\"2026-03-31\",\"availability\":\"100\",\"role\":{\"id\":1}}");
        String memberships = TEAM + "2/member/" + alice.get("id").getAsInt() + "/membership";
        assertEquals(400, plugin.call("admin", "POST", memberships, "{\"dateFrom\":\"2026-09-01\",\"dateTo\":\"2026-08-01\",\"availability\":\"50\",\"role\":{\"id\":1}}").status);
        assertEquals(400, plugin.call("admin", "POST", memberships, "{\"dateFrom\":\"2026-03-01\",\"availability\":\"50\",\"role\":{\"id\":1}}").status);
        assertEquals(400, plugin.call("bob", "POST", TEAM + "2/member", "{\"member\":{\"name\":\"bob\",\"type\":\"USER\"}}").status);
    }

    @Test
    void groupsAddTheirUsersOrThemselves() throws Exception {
        plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"Groups\"}");
        JsonArray imported = plugin.call("admin", "POST", TEAM + "3/importGroups?groupNames=developers", null).body.getAsJsonArray();
        assertEquals(List.of("alice", "bob"), names(imported));
        assertEquals(List.of("testers"), names(plugin.call("admin", "POST", TEAM + "3/addGroups?groupNames=testers", null).body));
        assertEquals(400, plugin.call("admin", "POST", TEAM + "3/importGroups", null).status);
        assertEquals(400, plugin.call("admin", "POST", TEAM + "3/addGroups?groupNames=nosuchgroup", null).status);
    }
}
