/*
 * Tests the working-days REST endpoints: reading and changing a user's workload and holiday
 * schemes, the per-team planning view with each day's type and required seconds, the scheme
 * pickers, and refusals. The team helper adds users as members in the default role, looked up
 * through the TeamService component. The move helper sends the PUT that gives a user a pair of
 * scheme ids. schemes, names and days turn replies into short strings or lists, so that each
 * assertion compares one readable value. As the assertions show, scheme id 2 is the pair named
 * Part Time and Iceland, and id 1 is the pair of defaults.
 */
package com.pridedor.team.rest;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pridedor.StartedPlugin;
import com.pridedor.team.api.TeamService;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WorkingDaysRestTest {
    @RegisterExtension
    static final StartedPlugin plugin = new StartedPlugin();
    private static final String V2 = "/rest/teams/2/";

    /**
     * A team whose users are members, in the default role, from 2024-12-01 on.
     */
    private static int team(String name, String... users) throws Exception {
        // The role id is taken from the service rather than fixed, so members get whichever role
        // is the default.
        int roleId = plugin.component(TeamService.class).getDefaultTeamRole().get().getId();
        int teamId = plugin.call("admin", "POST", V2 + "team", "{\"name\":\"" + name + "\"}").body.getAsJsonObject().get("id").getAsInt();
        for (String user : users) {
            // Only a start date is sent, with availability 100.
            plugin.call("admin", "POST", V2 + "team/" + teamId + "/member", "{\"member\":{\"name\":\"" + user + "\",\"type\":\"USER\"},"
                    + "\"membership\":{\"dateFromANSI\":\"2024-12-01\",\"availability\":\"100\",\"role\":{\"id\":" + roleId + "}}}");
        }
        return teamId;
    }

    /**
     * Returns the whole reply so callers can check the status as well as the body.
     */
    private static StartedPlugin.Reply move(String caller, String user, int workloadSchemeId, int holidaySchemeId) throws Exception {
        return plugin.call(caller, "PUT", V2 + "workingdays/" + user,
                "{\"workloadScheme\":{\"id\":" + workloadSchemeId + "},\"holidayScheme\":{\"id\":" + holidaySchemeId + "}}");
    }

    /**
     * Gives the id, then the workload and holiday scheme names, as in bob Part Time/Iceland; the
     * id field holds the user name.
     */
    private static String schemes(JsonElement workingDays) {
        JsonObject days = workingDays.getAsJsonObject();
        return days.get("id").getAsString() + " " + days.getAsJsonObject("workloadScheme").get("name").getAsString() + "/"
                + days.getAsJsonObject("holidayScheme").get("name").getAsString();
    }

    /**
     * A reply with no objects field yields an empty list, which is how a query that matches no
     * scheme is compared.
     */
    private static List<String> names(JsonElement picker) {
        List<String> names = new ArrayList<>();
        JsonElement objects = picker.getAsJsonObject().get("objects");
        if (objects != null) {
            objects.getAsJsonArray().forEach(o -> names.add(o.getAsJsonObject().get("name").getAsString()));
        }
        return names;
    }

    @Test
    void theSchemesOfATeamsMembersAndOfAUserAreReadAndAUserIsMoved() throws Exception {
        int teamId = team("Days", "admin", "bob");
        List<String> members = new ArrayList<>();
        plugin.call("admin", "GET", V2 + "workingdays?teamId=" + teamId, null).body.getAsJsonArray().forEach(m -> members.add(schemes(m)));
        // The reply's order is not relied on, so the lines are sorted before comparing.
        members.sort(null);
        assertEquals(List.of("admin Default Workload Scheme/Default Holiday Scheme", "bob Default Workload Scheme/Default Holiday Scheme"), members);

        // Moving bob to schemes 2 and 2 returns his new pair, and a later GET reads the same pair
        // back.
        assertEquals("bob Part Time/Iceland", schemes(move("admin", "bob", 2, 2).body));
        assertEquals("bob Part Time/Iceland", schemes(plugin.call("admin", "GET", V2 + "workingdays/bob", null).body));
    }

    @Test
    void thePlanningViewShowsEachMembersDaysWithHolidaysAndWorkload() throws Exception {
        int teamId = team("Plan", "alice", "carol");
        // carol is also put in a second team, whose membership overlaps the planning week.
        team("Other", "carol");
        // Only carol is moved, so the view has one member on the default pair and one on pair 2:2.
        move("admin", "carol", 2, 2);
        // The week asked for runs from Monday 2024-12-23 to Sunday 2024-12-29.
        JsonObject view = plugin.call("admin", "GET", V2 + "teammember/team/" + teamId + "/members?from=2024-12-23&to=2024-12-29", null).body.getAsJsonObject();

        JsonArray members = view.getAsJsonArray("teamMembers");
        // alice is expected first and carol second, so this relies on the view's order.
        JsonObject alice = members.get(0).getAsJsonObject();
        JsonObject carol = members.get(1).getAsJsonObject();
        // holidaySchemeId and workloadSchemeId are appended as raw JSON, which prints numbers
        // without quotes, as in 1:1.
        assertEquals("alice 1:1", alice.get("name").getAsString() + " " + alice.get("holidaySchemeId") + ":" + alice.get("workloadSchemeId"));
        assertEquals("carol 2:2", carol.get("name").getAsString() + " " + carol.get("holidaySchemeId") + ":" + carol.get("workloadSchemeId"));
        // carol's membership of the other team overlaps.
        assertEquals(alice.getAsJsonArray("conflictingMemberships").size() + 1, carol.getAsJsonArray("conflictingMemberships").size());

        // Under the default pair each working day needs 28800 seconds, or 8 hours; the 25th and
        // 26th are holidays needing 0, and the weekend of the 28th and 29th is non-working.
        assertEquals(List.of("23 WORKING_DAY 28800", "24 WORKING_DAY 28800", "25 HOLIDAY 0 holiday", "26 HOLIDAY 0 holiday",
                "27 WORKING_DAY 28800", "28 NON_WORKING_DAY 0", "29 NON_WORKING_DAY 0"), days(view, "1:1"));
        // Under pair 2:2, Part Time halves the day to 14400 seconds and Iceland also marks the
        // 24th as a holiday, so three days carry the holiday mark.
        assertEquals(List.of("23 WORKING_DAY 14400", "24 HOLIDAY 0 holiday", "25 HOLIDAY 0 holiday", "26 HOLIDAY 0 holiday",
                "27 WORKING_DAY 14400", "28 NON_WORKING_DAY 0", "29 NON_WORKING_DAY 0"), days(view, "2:2"));
    }

    /**
     * daySchedules is keyed by holiday:workload ids, as in 1:1; substring(8) keeps the day of the
     * month, so 2024-12-23 becomes 23, and the holiday suffix is added only when isHoliday is
     * true.
     */
    private static List<String> days(JsonObject view, String schemes) {
        List<String> days = new ArrayList<>();
        view.getAsJsonObject("daySchedules").getAsJsonArray(schemes).forEach(e -> {
            JsonObject day = e.getAsJsonObject();
            days.add(day.get("date").getAsString().substring(8) + " " + day.get("type").getAsString() + " " + day.get("requiredSeconds").getAsLong()
                    + (day.get("isHoliday").getAsBoolean() ? " holiday" : ""));
        });
        return days;
    }

    @Test
    void thePickersAnswerTheSchemesWhoseNamesHoldTheQuery() throws Exception {
        // bob may read both pickers, and with no query every scheme is listed.
        assertEquals(List.of("Default Workload Scheme", "Part Time"), names(plugin.call("bob", "GET", V2 + "picker/workloadScheme", null).body));
        assertEquals(List.of("Default Holiday Scheme", "Iceland"), names(plugin.call("bob", "GET", V2 + "picker/holidayScheme", null).body));
        // The query ICE matches Iceland, so the match ignores case.
        assertEquals(List.of("Iceland"), names(plugin.call("bob", "GET", V2 + "picker/holidayScheme?query=ICE", null).body));
        // night matches no workload scheme, so the list is empty.
        assertEquals(List.of(), names(plugin.call("bob", "GET", V2 + "picker/workloadScheme?query=night", null).body));
    }

    @Test
    void wrongDatesSchemesUsersAndCallersAreRefused() throws Exception {
        int teamId = team("Refusals");
        String view = V2 + "teammember/team/" + teamId + "/members";
        // A reversed range and a day-first date are reported in the body under errors.dates and
        // errors.dateFormat; the status is not checked here.
        assertTrue(plugin.call("admin", "GET", view + "?from=2024-12-29&to=2024-12-23", null).body.getAsJsonObject().getAsJsonObject("errors").has("dates"));
        assertTrue(plugin.call("admin", "GET", view + "?from=23.12.2024&to=2024-12-29", null).body.getAsJsonObject().getAsJsonObject("errors").has("dateFormat"));
        // Leaving out from gives 400.
        assertEquals(400, plugin.call("admin", "GET", view + "?to=2024-12-29", null).status);

        // alice may not move dave, and dave stays on the default pair, which alice may still read.
        assertEquals(403, move("alice", "dave", 2, 2).status);
        assertEquals("dave Default Workload Scheme/Default Holiday Scheme", schemes(plugin.call("alice", "GET", V2 + "workingdays/dave", null).body));
        // Workload scheme 1 exists, so the 404 and its message name only holiday scheme 7.
        StartedPlugin.Reply unknownScheme = move("admin", "dave", 1, 7);
        assertEquals(404, unknownScheme.status);
        assertEquals("[\"Holiday scheme 7 was not found.\"]", unknownScheme.body.getAsJsonObject().get("errorMessages").toString());
        // A negative scheme id is refused with 400, not 404.
        assertEquals(400, move("admin", "dave", -3, 1).status);
        StartedPlugin.Reply unknownUser = move("admin", "nobody", 1, 1);
        // An unknown user gives 404 with the reason under errors.user.
        assertEquals("404 The user is not valid.", unknownUser.status + " " + unknownUser.body.getAsJsonObject().getAsJsonObject("errors").get("user").getAsString());
        assertEquals(404, plugin.call("admin", "GET", V2 + "workingdays/nobody", null).status);
    }
}
