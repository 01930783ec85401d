/*
 * Drives the role and program REST endpoints, mostly as admin, and checks returned fields and
 * status codes. Each test creates the roles, teams and programs it uses and works from the ids
 * they return. teamNames turns a program's teams array into names in response order, so the
 * assertions that use it also pin that order.
 */
package com.pridedor.team.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pridedor.StartedPlugin;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RoleProgramRestTest {
    @RegisterExtension
    static final StartedPlugin plugin = new StartedPlugin();
    /**
     * Base paths for the role and program calls; an id is appended after a slash.
     */
    private static final String ROLE = "/rest/teams/2/role";
    private static final String PROGRAM = "/rest/teams/2/program";

    @Test
    void rolesAreCreatedRenamedMadeDefaultListedAndDeleted() throws Exception {
        int coach = plugin.call("admin", "POST", ROLE, "{\"name\":\"Coach\"}").body.getAsJsonObject().get("id").getAsInt();
        int reviewer = plugin.call("admin", "POST", ROLE, "{\"name\":\"Reviewer\"}").body.getAsJsonObject().get("id").getAsInt();
        assertEquals("QA", plugin.call("admin", "PUT", ROLE + "/" + reviewer, "{\"name\":\"QA\"}").body.getAsJsonObject().get("name").getAsString());
        // setdefault takes the role id in the body rather than the path, and answers with the role
        // marked as default.
        assertTrue(plugin.call("admin", "PUT", ROLE + "/setdefault", "{\"id\":" + reviewer + "}").body.getAsJsonObject().get("default").getAsBoolean());
        JsonArray roles = plugin.call("admin", "GET", ROLE, null).body.getAsJsonArray();
        // The new default, QA, is expected at index 0 of the role list.
        assertEquals("QA", roles.get(0).getAsJsonObject().get("name").getAsString());
        // The default role cannot be deleted, and a second role named Coach cannot be created.
        assertEquals(400, plugin.call("admin", "DELETE", ROLE + "/" + reviewer, null).status);
        assertEquals(400, plugin.call("admin", "POST", ROLE, "{\"name\":\"Coach\"}").status);
        // The non-admin user bob is refused with 400 rather than 403.
        assertEquals(400, plugin.call("bob", "POST", ROLE, "{\"name\":\"Mine\"}").status);
        assertEquals(200, plugin.call("admin", "DELETE", ROLE + "/" + coach, null).status);
        // After deletion, reading the role by its id gives 400.
        assertEquals(400, plugin.call("admin", "GET", ROLE + "/" + coach, null).status);
    }

    @Test
    void aRoleKeepsItsNameOrChangesItsCase() throws Exception {
        int lead = plugin.call("admin", "POST", ROLE, "{\"name\":\"Lead\"}").body.getAsJsonObject().get("id").getAsInt();
        // Saving a role under its own name succeeds, and a change of case only is kept as sent.
        assertEquals(200, plugin.call("admin", "PUT", ROLE + "/" + lead, "{\"name\":\"Lead\"}").status);
        assertEquals("LEAD", plugin.call("admin", "PUT", ROLE + "/" + lead, "{\"name\":\"LEAD\"}").body.getAsJsonObject().get("name").getAsString());
        // A POST that carries lead's id and its name in lower case is refused.
        assertEquals(400, plugin.call("admin", "POST", ROLE, "{\"id\":" + lead + ",\"name\":\"lead\"}").status);
    }

    @Test
    void aRoleListsItsMembersInAValidPeriod() throws Exception {
        int team = plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"Role team\"}").body.getAsJsonObject().get("id").getAsInt();
        int role = plugin.call("admin", "POST", ROLE, "{\"name\":\"Analyst\"}").body.getAsJsonObject().get("id").getAsInt();
        plugin.call("admin", "POST", "/rest/teams/2/team/" + team + "/member", "{\"member\":{\"name\":\"alice\",\"type\":\"USER\"},"
                + "\"membership\":{\"dateFrom\":\"2026-01-01\",\"availability\":\"100\",\"role\":{\"id\":" + role + "}}}");
        // alice's membership starts on the first day of the requested period, so she is listed for
        // it.
        JsonArray members = plugin.call("admin", "GET", ROLE + "/" + role + "/members?from=2026-01-01&to=2026-12-31", null).body.getAsJsonArray();
        assertEquals("alice", members.get(0).getAsJsonObject().getAsJsonObject("member").get("name").getAsString());
        // A period whose start lies after its end is refused.
        assertEquals(400, plugin.call("admin", "GET", ROLE + "/" + role + "/members?from=2026-12-31&to=2026-01-01", null).status);
        JsonObject blank = plugin.call("admin", "GET", ROLE + "/" + role + "/members?from=&to=2026-01-01", null).body.getAsJsonObject();
        // A blank from yields an errors object with the keys dates and dateFormat. Gson keeps keys
        // in the order the body lists them, so this also checks that order.
        assertEquals("[dates, dateFormat]", blank.getAsJsonObject("errors").keySet().toString());
    }

    private static List<String> teamNames(JsonObject program) {
        List<String> names = new ArrayList<>();
        program.getAsJsonArray("teams").forEach(t -> names.add(t.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    @Test
    void programsHoldTeamsThatMoveBetweenThem() throws Exception {
        for (String team : new String[] {"Red", "Blue", "Green"}) {
            plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"" + team + "\"}");
        }
        // The program is created with a manager and with teams given by name.
        JsonObject program = plugin.call("admin", "POST", PROGRAM, "{\"name\":\"Prog\",\"manager\":{\"name\":\"bob\"},\"teams\":[{\"name\":\"Red\"},{\"name\":\"Blue\"}]}").body.getAsJsonObject();
        assertEquals(List.of("Red", "Blue"), teamNames(program));
        int id = program.get("id").getAsInt();
        // Updating with only Green adds it to the teams already held, giving Red, Blue, Green.
        assertEquals(List.of("Red", "Blue", "Green"), teamNames(plugin.call("admin", "PUT", PROGRAM + "/" + id, "{\"name\":\"Prog 2\",\"teams\":[{\"name\":\"Green\"}]}").body.getAsJsonObject()));
        int other = plugin.call("admin", "POST", PROGRAM, "{\"name\":\"Other\"}").body.getAsJsonObject().get("id").getAsInt();
        // Red's id is found by name in the full team list; get throws if no team named Red exists.
        int red = plugin.call("admin", "GET", "/rest/teams/2/team", null).body.getAsJsonArray().asList().stream()
                .map(t -> t.getAsJsonObject()).filter(t -> t.get("name").getAsString().equals("Red")).findFirst().get().get("id").getAsInt();
        // Moving Red to Other answers with the new program's name and takes Red out of Prog.
        assertEquals("Other", plugin.call("admin", "PUT", "/rest/teams/2/team/" + red + "/program?programId=" + other, null).body.getAsJsonObject().get("program").getAsString());
        assertEquals(List.of("Blue", "Green"), teamNames(plugin.call("admin", "GET", PROGRAM + "/" + id, null).body.getAsJsonObject()));
        // A team already in a program cannot be put in a new one, and an unknown team name is
        // refused.
        assertEquals(400, plugin.call("admin", "POST", PROGRAM, "{\"name\":\"Third\",\"teams\":[{\"name\":\"Blue\"}]}").status);
        assertEquals(400, plugin.call("admin", "POST", PROGRAM, "{\"name\":\"Bad\",\"teams\":[{\"name\":\"Nope\"}]}").status);
        assertEquals(200, plugin.call("admin", "DELETE", PROGRAM + "/" + other, null).status);
        // Only this method of the class creates programs, so the expected count of 1 is Prog once
        // Other is deleted.
        assertEquals(1, plugin.call("admin", "GET", PROGRAM, null).body.getAsJsonArray().size());
    }
}
