/*
 * Exercises the version 2 user, membership and picker REST endpoints through calls made as various
 * users. The team helper makes a bare team and returns its id. The member helper adds a user to a
 * team for a date range with availability 50 and role id 1, and returns the reply, which carries
 * the member id and the nested membership id. On these the tests build four checks: one looks up
 * and picks users, sets an active team and lists assignable users; one queries memberships over a
 * period; one reads, deactivates and deletes by id; and one searches the role, team and program
 * pickers.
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

class UserRestTest {
    @RegisterExtension
    static final StartedPlugin plugin = new StartedPlugin();
    /**
     * Prefix of every path here except the user creation call, which uses the platform's own API.
     */
    private static final String V2 = "/rest/teams/2/";

    private static int team(String name) throws Exception {
        return plugin.call("admin", "POST", V2 + "team", "{\"name\":\"" + name + "\"}").body.getAsJsonObject().get("id").getAsInt();
    }

    /**
     * The reply is the created member; callers read its id and its membership.id from it.
     */
    private static JsonObject member(int team, String user, String from, String to) throws Exception {
        return plugin.call("admin", "POST", V2 + "team/" + team + "/member", "{\"member\":{\"name\":\"" + user + "\",\"type\":\"USER\"},"
                + "\"membership\":{\"dateFrom\":\"" + from + "\",\"dateTo\":\"" + to + "\",\"availability\":\"50\",\"role\":{\"id\":1}}}").body.getAsJsonObject();
    }

    @Test
    void usersAreLookedUpPickedAndGetAnActiveTeam() throws Exception {
        // Looking up alice returns her key, JIRAUSER10100.
        assertEquals("JIRAUSER10100", plugin.call("alice", "GET", V2 + "user?userName=alice", null).body.getAsJsonObject().get("key").getAsString());
        // An unknown name gives 404, unless evenWhenUnknown is set, in which case the name is
        // echoed as the key.
        assertEquals(404, plugin.call("alice", "GET", V2 + "user?userName=nobody", null).status);
        assertEquals("nobody", plugin.call("alice", "GET", V2 + "user?userName=nobody&evenWhenUnknown=true", null).body.getAsJsonObject().get("key").getAsString());

        // The picker bolds each match of bo, whatever its case, in the display name, the email and
        // the user name, and builds the element id from fieldName f and the user name.
        JsonObject picked = plugin.call("alice", "GET", V2 + "user/picker?query=bo&fieldName=f", null).body.getAsJsonObject();
        assertEquals("<div  id=\"f_i_bob\" class=\"yad\" ><b>Bo</b>b Berg&nbsp;-&nbsp;<b>bo</b>b@example.com&nbsp;(<b>bo</b>b)</div>",
                picked.getAsJsonArray("users").get(0).getAsJsonObject().get("html").getAsString());
        plugin.call("admin", "POST", "/rest/api/2/user", "{\"name\":\"ned\",\"password\":\"ned\"}");
        // A user just created through the platform's user API gets an empty object from the
        // picker, not a users list.
        assertEquals("{}", plugin.call("ned", "GET", V2 + "user/picker?query=al", null).body.toString());

        int red = team("Red");
        // Sets the calling admin's active team; the reply is the JSON boolean true, and reading
        // admin's team back gives the same id.
        assertEquals(true, plugin.call("admin", "PUT", V2 + "user/team?teamId=" + red, null).body.getAsBoolean());
        assertEquals(red, plugin.call("admin", "GET", V2 + "user/team?userName=admin", null).body.getAsJsonObject().get("id").getAsInt());
        // An unknown team id is refused with 404.
        assertEquals(404, plugin.call("admin", "PUT", V2 + "user/team?teamId=999", null).status);

        member(red, "alice", "2026-01-01", "2099-12-31");
        member(red, "carol", "2026-01-01", "2099-12-31");
        // alice and carol are members over the same period, yet only alice is assignable for
        // ALPHA-1, so membership alone does not decide it.
        List<String> assignable = new ArrayList<>();
        plugin.call("admin", "GET", V2 + "user/" + red + "/assignable?issueKey=ALPHA-1", null).body.getAsJsonArray()
                .forEach(user -> assignable.add(user.getAsJsonObject().get("name").getAsString()));
        assertEquals(List.of("alice"), assignable);
        // The issue key NOPE-1 gives 403, not an empty list.
        assertEquals(403, plugin.call("admin", "GET", V2 + "user/" + red + "/assignable?issueKey=NOPE-1", null).status);
    }

    @Test
    void aUsersMembershipsAcrossTeamsFollowThePeriod() throws Exception {
        int red = team("Memberships red");
        int blue = team("Memberships blue");
        // carol is in red from January to March and in blue from May to June.
        member(red, "carol", "2026-01-01", "2026-03-31");
        member(blue, "carol", "2026-05-01", "2026-06-30");
        // The period asked for, February to April, overlaps red's range and ends before blue's
        // begins, so only red is expected; expand=teams adds the team object read below.
        JsonArray spring = plugin.call("admin", "GET", V2 + "user/carol/membership?from=2026-02-01&to=2026-04-30&expand=teams", null).body.getAsJsonArray();
        List<String> teams = new ArrayList<>();
        spring.forEach(m -> teams.add(m.getAsJsonObject().getAsJsonObject("team").get("name").getAsString()));
        // teams is the failure message, so a mismatch shows which names came back.
        assertTrue(teams.contains("Memberships red") && !teams.contains("Memberships blue"), teams.toString());
        // Without to, the query is refused with 400.
        assertEquals(400, plugin.call("admin", "GET", V2 + "user/carol/membership?from=2026-02-01", null).status);
        JsonArray all = plugin.call("admin", "GET", V2 + "teammember/carol/memberships?from=2026-01-01&to=2026-12-31", null).body.getAsJsonArray();
        // The teammember and user paths for memberships give identical bodies for the same period.
        assertEquals(all.toString(), plugin.call("admin", "GET", V2 + "user/carol/memberships?from=2026-01-01&to=2026-12-31", null).body.toString());
        assertTrue(all.toString().contains("Memberships blue"));
    }

    @Test
    void membersAndMembershipsAreHandledByTheirIds() throws Exception {
        // bob is added to a fresh team, and both ids come from that one reply.
        JsonObject bob = member(team("By id"), "bob", "2026-01-01", "2030-12-31");
        int memberId = bob.get("id").getAsInt();
        int membershipId = bob.getAsJsonObject("membership").get("id").getAsInt();
        assertEquals(membershipId, plugin.call("admin", "GET", V2 + "teammember/membership/" + membershipId, null).body.getAsJsonObject().get("id").getAsInt());
        // Deactivating reports status past, and the member still has one membership, as the next
        // call shows.
        assertEquals("past", plugin.call("admin", "PUT", V2 + "teammember/" + memberId + "/deactivate", null).body.getAsJsonObject().get("status").getAsString());
        assertEquals(1, plugin.call("admin", "GET", V2 + "teammember/member/" + memberId + "/membership", null).body.getAsJsonArray().size());
        assertEquals(200, plugin.call("admin", "DELETE", V2 + "teammember/membership/" + membershipId, null).status);
        // Once deleted, the membership's id gives 404.
        assertEquals(404, plugin.call("admin", "GET", V2 + "teammember/membership/" + membershipId, null).status);
        assertEquals(200, plugin.call("admin", "DELETE", V2 + "teammember/member/" + memberId, null).status);
        // carol gets 403 for this id after admin has deleted it, not 404.
        assertEquals(403, plugin.call("carol", "DELETE", V2 + "teammember/member/" + memberId, null).status);
    }

    @Test
    void pickersOfferRolesTeamsAndProgramsMatchingTheQuery() throws Exception {
        team("Picker team");
        plugin.call("admin", "POST", V2 + "program", "{\"name\":\"Picker program\"}");
        // The role query scr matches Scrum Master whatever the case; only the first object is
        // checked.
        assertEquals("Scrum Master", plugin.call("alice", "GET", V2 + "picker/role?query=scr", null).body.getAsJsonObject().getAsJsonArray("objects").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Picker team", plugin.call("admin", "GET", V2 + "picker/team?query=picker", null).body.getAsJsonObject().getAsJsonArray("objects").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("Picker program", plugin.call("admin", "GET", V2 + "picker/program?query=pick", null).body.getAsJsonObject().getAsJsonArray("objects").get(0).getAsJsonObject().get("name").getAsString());
        // bob gets an empty object for the same team query that matches for admin.
        assertEquals("{}", plugin.call("bob", "GET", V2 + "picker/team?query=picker", null).body.toString());
    }
}
