/*
 * Adds users and groups to teams through the member REST endpoints, changes their memberships and
 * checks refusals. Red and Blue are made once before all tests and stored as team path prefixes.
 * Every method that uses Blue therefore works on the same team, and members left by one method are
 * still there for the next; each method uses different people there. addMember posts a member and
 * a membership as admin and returns the body whether the call is accepted or refused, so a refusal
 * is read from its errors object. names lists the member names of a JSON array in response order.
 */
package com.pridedor.team.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pridedor.StartedPlugin;

import java.time.LocalDate;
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
    /**
     * Team path ending in the team's id, so member paths are appended directly to it.
     */
    private static String red;
    private static String blue;

    @BeforeAll
    static void teams() throws Exception {
        red = TEAM + plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"Red\"}").body.getAsJsonObject().get("id").getAsInt();
        blue = TEAM + plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"Blue\"}").body.getAsJsonObject().get("id").getAsInt();
    }

    private static JsonObject addMember(String team, String member, String membership) throws Exception {
        // Both parts are spliced in as raw JSON text.
        return plugin.call("admin", "POST", team + "/member", "{\"member\":" + member + ",\"membership\":" + membership + "}").body.getAsJsonObject();
    }

    private static List<String> names(JsonElement members) {
        List<String> names = new ArrayList<>();
        members.getAsJsonArray().forEach(m -> names.add(m.getAsJsonObject().getAsJsonObject("member").get("name").getAsString()));
        return names;
    }

    @Test
    void membersAreAddedListedChangedDeactivatedAndRemoved() throws Exception {
        // Role id 1 is used for every membership in this method.
        String role = "\"role\":{\"id\":1}";
        JsonObject alice = addMember(red, "{\"name\":\"alice\",\"type\":\"USER\"}", "{\"dateFrom\":\"2026-01-01\",\"availability\":\"80\"," + role + "}");
        // bob is added by user key rather than by name, yet the reads below show his name.
        JsonObject bob = addMember(red, "{\"key\":\"JIRAUSER10101\",\"type\":\"USER\"}", "{\"dateFrom\":\"2026-02-01\",\"availability\":\"100\"," + role + "}");
        addMember(red, "{\"name\":\"testers\",\"type\":\"GROUP\"}", "{\"dateFrom\":\"2026-03-01\",\"availability\":\"100\"," + role + "}");
        assertEquals(List.of("testers"), names(plugin.call("admin", "GET", red + "/member?type=GROUP", null).body));
        // carol is never added to Red directly, yet the active user list expects her alongside
        // alice and bob.
        assertEquals(List.of("alice", "bob", "carol"), names(plugin.call("admin", "GET", red + "/member?type=USER&onlyActive=true", null).body));
        assertEquals("bob", plugin.call("admin", "GET", red + "/member/" + bob.get("id").getAsInt(), null).body.getAsJsonObject()
                .getAsJsonObject("member").get("name").getAsString());
        // The id is cut back out of red to build the ids array of the bulk request, which returns
        // 3 entries for Red.
        assertEquals(3, plugin.call("admin", "POST", TEAM + "members", "{\"ids\":[" + red.substring(TEAM.length()) + "],\"onlyActive\":true}").body.getAsJsonArray().size());

        int aliceId = alice.get("id").getAsInt();
        int membershipId = alice.getAsJsonObject("membership").get("id").getAsInt();
        // The membership is addressed by member id and membership id in the path; the reply
        // carries the new end date as dateToANSI, along with the availability.
        JsonObject changed = plugin.call("admin", "PUT", red + "/member/" + aliceId + "/membership/" + membershipId,
                "{\"dateFrom\":\"2026-01-01\",\"dateTo\":\"2026-06-30\",\"availability\":\"50\"," + role + "}").body.getAsJsonObject();
        assertEquals("2026-06-30 50", changed.get("dateToANSI").getAsString() + " " + changed.get("availability").getAsString());
        // A second membership for alice starts after the first one ends on 2026-06-30.
        JsonObject added = plugin.call("admin", "POST", red + "/member/" + aliceId + "/membership",
                "{\"dateFrom\":\"2026-08-01\",\"availability\":\"20\"," + role + "}").body.getAsJsonObject();
        assertEquals(aliceId, added.get("teamMemberId").getAsInt());
        assertEquals(2, plugin.call("admin", "GET", red + "/member/" + aliceId + "/membership", null).body.getAsJsonArray().size());

        int bobId = bob.get("id").getAsInt();
        // Deactivating bob answers with the status past.
        assertEquals("past", plugin.call("admin", "PUT", red + "/member/" + bobId + "/deactivate", null).body.getAsJsonObject().get("status").getAsString());
        assertEquals(200, plugin.call("admin", "DELETE", red + "/member/" + bobId, null).status);
        // Once bob is deleted, his member id gives 404.
        assertEquals(404, plugin.call("admin", "GET", red + "/member/" + bobId, null).status);
    }

    @Test
    void membershipUpdatesTakeTheirIdsFromThePath() throws Exception {
        JsonObject carol = addMember(blue, "{\"name\":\"carol\",\"type\":\"USER\"}", "{\"dateFrom\":\"2026-01-01\",\"availability\":\"100\",\"role\":{\"id\":1}}");
        // The member part gives no name and no id, so the member comes from the path, while the
        // membership carries its own id.
        JsonObject updated = plugin.call("admin", "PUT", blue + "/member/" + carol.get("id").getAsInt(),
                "{\"member\":{\"type\":\"USER\"},\"membership\":{\"id\":" + carol.getAsJsonObject("membership").get("id").getAsInt()
                        + ",\"dateFrom\":\"2026-01-01\",\"availability\":\"40\",\"role\":{\"id\":1}}}").body.getAsJsonObject();
        assertEquals("40", updated.getAsJsonObject("membership").get("availability").getAsString());
    }

    @Test
    void membershipsThatBreakTheRulesAreRefused() throws Exception {
        JsonObject dave = addMember(blue, "{\"name\":\"dave\",\"type\":\"USER\"}", "{\"dateFrom\":\"2026-01-01\",\"availability\":\"100\",\"role\":{\"id\":1}}");
        // dave is refused with an error under user; the call still returns a body, so the message
        // is read from errors.
        assertEquals("The user has no access to the application.", dave.getAsJsonObject("errors").get("user").getAsString());
        JsonObject alice = addMember(blue, "{\"name\":\"alice\",\"type\":\"USER\"}", "{\"dateFrom\":\"2026-01-01\",\"dateTo\":\"2026-03-31\",\"availability\":\"100\",\"role\":{\"id\":1}}");
        String memberships = blue + "/member/" + alice.get("id").getAsInt() + "/membership";
        // A membership whose end is before its start is refused.
        assertEquals(400, plugin.call("admin", "POST", memberships, "{\"dateFrom\":\"2026-09-01\",\"dateTo\":\"2026-08-01\",\"availability\":\"50\",\"role\":{\"id\":1}}").status);
        // This one starts on 2026-03-01, inside alice's period that ends on 2026-03-31, and is
        // refused.
        assertEquals(400, plugin.call("admin", "POST", memberships, "{\"dateFrom\":\"2026-03-01\",\"availability\":\"50\",\"role\":{\"id\":1}}").status);
        // A request by bob with no membership part is refused with 400.
        assertEquals(400, plugin.call("bob", "POST", blue + "/member", "{\"member\":{\"name\":\"bob\",\"type\":\"USER\"}}").status);

        // The active membership spans 2020-01-01 to 2029-12-31.
        String bob = "{\"name\":\"bob\",\"type\":\"USER\"}", active = "{\"dateFrom\":\"2020-01-01\",\"dateTo\":\"2029-12-31\",\"availability\":\"100\",\"role\":{\"id\":1}}";
        String bobs = blue + "/member/" + addMember(blue, bob, active).get("id").getAsInt() + "/membership";
        // Adding the same user again while that membership is running is refused with this message
        // under member.
        assertEquals("The user is already an active member of the team.", addMember(blue, bob, active).getAsJsonObject("errors").get("member").getAsString());
        // A date in day.month.year form is refused with a message under dateFrom.
        assertEquals("The date is not valid.", plugin.call("admin", "POST", bobs, "{\"dateFrom\":\"12.12.2030\",\"availability\":\"50\",\"role\":{\"id\":1}}")
                .body.getAsJsonObject().getAsJsonObject("errors").get("dateFrom").getAsString());
        // Role 999 is refused; the status is not checked, only that no membership was added.
        plugin.call("admin", "POST", bobs, "{\"dateFrom\":\"2030-01-01\",\"availability\":\"50\",\"role\":{\"id\":999}}");
        assertEquals(1, plugin.call("admin", "GET", bobs, null).body.getAsJsonArray().size());
    }

    @Test
    void aUserInSeveralTeamsKeepsHerGroupsInEach() throws Exception {
        // Each team gets alice and a group, both with memberships from 2031-01-01.
        String future = "{\"dateFrom\":\"2031-01-01\",\"availability\":\"100\",\"role\":{\"id\":1}}";
        List<Integer> ids = new ArrayList<>();
        // Each pass makes a team, then adds alice and the group to the team just made, which is
        // the last id in ids.
        for (String group : new String[] {"developers", "jira-software-users"}) {
            ids.add(plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"" + group + " team\"}").body.getAsJsonObject().get("id").getAsInt());
            addMember(TEAM + ids.get(ids.size() - 1), "{\"name\":\"alice\",\"type\":\"USER\"}", future);
            addMember(TEAM + ids.get(ids.size() - 1), "{\"name\":\"" + group + "\",\"type\":\"GROUP\"}", future);
        }
        // With no membership today, a user who is also in the team through a group shows as active.
        List<String> statuses = new ArrayList<>();
        // ids.toString() prints as "[a, b]", which is already a JSON array of numbers.
        plugin.call("admin", "POST", TEAM + "members", "{\"ids\":" + ids + "}").body.getAsJsonArray().forEach(m -> {
            // Only USER entries are kept, so the two statuses are alice's in each team.
            if ("USER".equals(m.getAsJsonObject().getAsJsonObject("member").get("type").getAsString())) {
                statuses.add(m.getAsJsonObject().getAsJsonObject("membership").get("status").getAsString());
            }
        });
        assertEquals(List.of("active", "active"), statuses);
    }

    @Test
    void aGroupsMembershipIsChanged() throws Exception {
        String team = TEAM + plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"Group memberships\"}").body.getAsJsonObject().get("id").getAsInt();
        String developers = team + "/member/" + addMember(team, "{\"name\":\"developers\",\"type\":\"GROUP\"}",
                "{\"dateFrom\":\"2026-01-01\",\"availability\":\"100\",\"role\":{\"id\":1}}").get("id").getAsInt() + "/membership";
        // The group's only membership id is read from the list before that membership is changed.
        int membershipId = plugin.call("admin", "GET", developers, null).body.getAsJsonArray().get(0).getAsJsonObject().get("id").getAsInt();
        JsonObject changed = plugin.call("admin", "PUT", developers + "/" + membershipId,
                "{\"dateFrom\":\"2026-01-01\",\"availability\":\"60\",\"role\":{\"id\":1}}").body.getAsJsonObject();
        assertEquals("60", changed.get("availability").getAsString());
    }

    @Test
    void groupsAddTheirUsersOrThemselves() throws Exception {
        String groups = TEAM + plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"Groups\"}").body.getAsJsonObject().get("id").getAsInt();
        // The dates are relative to today, so bob's period, from 90 to 10 days ago, has always
        // ended by the time the import runs.
        addMember(groups, "{\"name\":\"bob\",\"type\":\"USER\"}", "{\"dateFrom\":\"" + LocalDate.now().minusDays(90) + "\",\"dateTo\":\""
                + LocalDate.now().minusDays(10) + "\",\"availability\":\"50\",\"role\":{\"id\":4}}");
        // Importing the group developers returns the users it adds: alice, and bob again because
        // his membership had ended.
        JsonArray imported = plugin.call("admin", "POST", groups + "/importGroups?groupNames=developers", null).body.getAsJsonArray();
        assertEquals(List.of("alice", "bob"), names(imported));
        // A user whose membership ended gets the default membership again.
        JsonObject bob = imported.get(1).getAsJsonObject().getAsJsonObject("membership");
        // bob's new membership has the role Member, availability 100 and status active, not the 50
        // he had under role 4.
        assertEquals("Member 100 active", bob.getAsJsonObject("role").get("name").getAsString() + " " + bob.get("availability").getAsString() + " " + bob.get("status").getAsString());
        // A second import adds no one, since both users are already members.
        assertEquals(List.of(), names(plugin.call("admin", "POST", groups + "/importGroups?groupNames=developers", null).body));
        // addGroups adds the group itself as a member rather than its users.
        assertEquals(List.of("testers"), names(plugin.call("admin", "POST", groups + "/addGroups?groupNames=testers", null).body));
        // A call without groupNames, or one naming an unknown group, is refused with 400.
        assertEquals(400, plugin.call("admin", "POST", groups + "/importGroups", null).status);
        assertEquals(400, plugin.call("admin", "POST", groups + "/addGroups?groupNames=nosuchgroup", null).status);
    }
}
