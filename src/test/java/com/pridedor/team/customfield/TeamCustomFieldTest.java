/*
 * Drives the Team and Team Role custom fields end to end against a started host: REST calls made
 * as named users (admin, bob, carol), rendered pages whose HTML is searched for fragments, and
 * host components such as the custom field manager and search service. All tests share one host,
 * so teams, issue values and the field's name carry over from one test to the next. Each test
 * makes its own teams. The first test is the only one with an order, so it runs before the rest,
 * and it restores the field's name at its end. The helpers build JSON by string concatenation and
 * return either a status or a parsed body.
 */
package com.pridedor.team.customfield;

import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.gson.JsonObject;
import com.pridedor.StartedPlugin;
import com.pridedor.team.api.TeamCustomFieldService;
import com.pridedor.team.api.role.TeamRoleCustomFieldService;
import com.pridedor.team.api.role.TeamRoleService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The Team field (through the field resource and as the host calls the field type, its searcher
 * and statistics mapper) and the Team Role field. Issues are the host's seeds: ALPHA-1, ALPHA-2,
 * ALPHA-3 (a sub-task of ALPHA-1), BETA-1, BETA-2.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TeamCustomFieldTest {
    /**
     * Static, so the extension is registered for the class and every test and helper uses this one
     * instance.
     */
    @RegisterExtension
    static final StartedPlugin plugin = new StartedPlugin();

    /**
     * Id of the Team custom field, looked up once by teamField() and reused by every later call.
     */
    private static String teamField;

    @Test
    @Order(1)
    void theFieldResourceSetsListsAndClearsTeamsOnIssues() throws Exception {
        // A team with a lead; its returned id is the teamId used in every call below.
        int red = team("Red", "JIRAUSER10100");
        String field = teamField();
        CustomFieldManager fields = plugin.component(CustomFieldManager.class);
        CustomField teamCf = fields.getCustomFieldObject(field);
        // With the field renamed, setting a team is refused, and the first key of the errors
        // object names the field type, team-customfield. The name is put back before the resource
        // is used again.
        fields.updateCustomField(teamCf.getIdAsLong(), "Team deprecated", teamCf.getDescription(), teamCf.getCustomFieldSearcher());
        assertEquals("team-customfield", plugin.call("admin", "PUT", "/rest/teams/2/field/ALPHA-2?teamId=" + red, null)
                .body.getAsJsonObject().getAsJsonObject("errors").keySet().iterator().next());
        fields.updateCustomField(teamCf.getIdAsLong(), "Team", teamCf.getDescription(), teamCf.getCustomFieldSearcher());
        // The field resource reports the same id that the service gave.
        assertEquals(field, plugin.call("admin", "GET", "/rest/teams/2/field", null).body.getAsJsonObject().get("id").getAsString());

        assertEquals(200, plugin.call("admin", "PUT", "/rest/teams/2/field/ALPHA-2?teamId=" + red, null).status);
        // The body lists issue ids; the listing below expects these to be BETA-1 and BETA-2, next
        // to ALPHA-2 set just before.
        assertEquals(200, plugin.call("admin", "POST", "/rest/teams/2/field/" + red, "[10003, 10004]").status);
        assertEquals("[\"ALPHA-2\",\"BETA-1\",\"BETA-2\"]", plugin.call("admin", "GET", "/rest/teams/2/field/" + red + "/issues", null).body.toString());
        // Clearing by issue key takes only that issue out of Red's list.
        assertEquals(200, plugin.call("admin", "DELETE", "/rest/teams/2/field/BETA-1", null).status);
        assertEquals("[\"ALPHA-2\",\"BETA-2\"]", plugin.call("admin", "GET", "/rest/teams/2/field/" + red + "/issues", null).body.toString());

        // renamed (a name with a space), the field still finds a team's issues and a deleted team's are cleared
        assertEquals(200, plugin.call("admin", "POST", "/rest/teams/2/field?fieldName=Delivery%20Crew", null).status);
        // The %20 in the query arrives as a space in the stored name.
        assertEquals("Delivery Crew", plugin.call("admin", "GET", "/rest/teams/2/field", null).body.getAsJsonObject().get("name").getAsString());
        assertEquals("[\"ALPHA-2\",\"BETA-2\"]", plugin.call("admin", "GET", "/rest/teams/2/field/" + red + "/issues", null).body.toString());
        // Deleting the team clears its value from the issues that held it, which reads back as the
        // text null.
        assertEquals(200, plugin.call("admin", "DELETE", "/rest/teams/2/team/" + red, null).status);
        assertEquals("null", value("ALPHA-2", field));
        // Puts the name back for the tests that search by Team or check the name; the status is
        // not checked.
        plugin.call("admin", "POST", "/rest/teams/2/field?fieldName=Team", null);
    }

    @Test
    void theFieldResourceRefusesUnknownTeamsIssuesAndNames() throws Exception {
        // Called to fill the cached id; the returned value is not used in this test.
        teamField();
        int team = team("Refusals", null);
        // Each call breaks one input: an unknown team id gives 400, an unknown issue key 404, an
        // empty id list 400, and a name of one space 400.
        assertEquals(400, plugin.call("admin", "PUT", "/rest/teams/2/field/ALPHA-2?teamId=999", null).status);
        assertEquals(404, plugin.call("admin", "PUT", "/rest/teams/2/field/ALPHA-99?teamId=" + team, null).status);
        assertEquals(400, plugin.call("admin", "POST", "/rest/teams/2/field/" + team, "[]").status);
        assertEquals(400, plugin.call("admin", "POST", "/rest/teams/2/field?fieldName=%20", null).status);
    }

    @Test
    void onlyAnAdministratorRenamesTheFieldOrMakesItRequired() throws Exception {
        teamField();
        // bob is refused with 403 both for the rename and for making field config 10000 required.
        // The checks after this show that neither took effect, since the name is still Team and
        // None is still offered.
        assertEquals(403, plugin.call("bob", "POST", "/rest/teams/2/field?fieldName=Crew", null).status);
        assertEquals(403, plugin.call("bob", "PUT", "/rest/teams/2/field/fieldconfig/10000/true", null).status);
        assertEquals("Team", plugin.call("admin", "GET", "/rest/teams/2/field", null).body.getAsJsonObject().get("name").getAsString());
        assertTrue(teamSelect("BETA-1").contains("<option value=\"\">None</option>"));
    }

    @Test
    void aTeamIsStoredByNameOrIdAndASubTaskInheritsItsParentsTeam() throws Exception {
        String field = teamField();
        int green = team("Green", "JIRAUSER10100");
        // A team may be given by name; the value read back is the team's id.
        assertEquals(204, edit("ALPHA-1", field, "\"Green\""));
        // INHERIT on the sub-task stores its parent's team, here Green's id.
        assertEquals(204, edit("ALPHA-3", field, "\"INHERIT\""));
        assertEquals(String.valueOf(green), value("ALPHA-1", field));
        assertEquals(String.valueOf(green), value("ALPHA-3", field));
        // admin gets a link to the team page on the sub-task's view.
        assertTrue(plugin.page("admin", "/browse/ALPHA-3").html.contains("<a href=\"/secure/TempoTeam!default.jspa?teamId=" + green + "\">Green</a>"));
        // carol may not see the team: its name only, no link
        assertTrue(plugin.page("carol", "/browse/ALPHA-3").html.contains("-val\">Green</dd>"));
        // the edit screen offers inheriting to the sub-task only
        assertTrue(plugin.page("admin", "/secure/EditIssue.jspa?key=ALPHA-3").html.contains("value=\"INHERIT\""));
        // ALPHA-1 has no parent, so its edit form offers no INHERIT.
        assertFalse(plugin.page("admin", "/secure/EditIssue.jspa?key=ALPHA-1").html.contains("value=\"INHERIT\""));

        // a name that is no team stores nothing; INHERIT on an issue without parent (no agile) is no team
        assertEquals(204, edit("ALPHA-1", field, "\"No such team\""));
        assertEquals("null", value("ALPHA-1", field));
        assertEquals(204, edit("BETA-2", field, "\"INHERIT\""));
        assertEquals("null", value("BETA-2", field));
    }

    @Test
    void aSubTaskThatInheritsIsFoundUnderItsParentsNewTeam() throws Exception {
        // ALPHA-3 takes Teal from ALPHA-1, then ALPHA-1 moves to Plum. The search finds the
        // sub-task under Plum, so its indexed team follows the parent's current team. The edit
        // statuses are not checked.
        String field = teamField();
        team("Teal", null);
        team("Plum", null);
        edit("ALPHA-1", field, "\"Teal\"");
        edit("ALPHA-3", field, "\"INHERIT\"");
        edit("ALPHA-1", field, "\"Plum\"");
        assertEquals("ALPHA-1 ALPHA-3", keys("Team = Plum"));
    }

    @Test
    void aRequiredTeamFieldRefusesNoneAndOffersNoNone() throws Exception {
        String field = teamField();
        // Before the change, field config 10000 is optional and offers None.
        assertTrue(teamSelect("BETA-1").contains("<option value=\"\">None</option>"));
        assertEquals(200, plugin.call("admin", "PUT", "/rest/teams/2/field/fieldconfig/10000/true", null).status);
        // The finally block makes the field optional again even when an assertion fails, so later
        // edits that send null are not refused.
        try {
            assertFalse(teamSelect("BETA-1").contains("<option value=\"\">None</option>"));
            // With the field required, clearing the value by sending null is refused with 400.
            assertEquals(400, edit("BETA-1", field, "null"));
        } finally {
            plugin.call("admin", "PUT", "/rest/teams/2/field/fieldconfig/10000/false", null);
        }
        assertEquals(204, edit("BETA-1", field, "null"));
    }

    @Test
    void theSearcherTurnsTeamNamesIntoIdsBetweenJqlFormsAndTheIndex() throws Exception {
        String field = teamField();
        int blue = team("Blue", "JIRAUSER10101");
        int gold = team("Gold", "JIRAUSER10101");
        edit("ALPHA-2", field, "\"Blue\"");
        edit("BETA-1", field, "\"Gold\"");
        assertEquals("ALPHA-2", keys("Team = \"Blue\""));
        // field.substring(12) drops the 12-character customfield_ prefix, so e.g.
        // customfield_10000 becomes cf[10000]. The in list mixes a team name with a team id and
        // matches both teams.
        assertEquals("ALPHA-2 BETA-1", keys("cf[" + field.substring(12) + "] in (Blue, " + gold + ")"));
        // BETA-1 is not in project ALPHA, so the added clause leaves only ALPHA-2.
        assertEquals("ALPHA-2", keys("cf[" + field.substring(12) + "] in (Blue, " + gold + ") AND project = ALPHA"));

        // JQL to form: the one team chosen
        String form = plugin.page("admin", "/secure/IssueNavigator.jspa?jql=" + encode("Team = Blue")).html;
        // The name in the JQL is resolved to Blue's id, whose option is the one selected; Gold
        // stays unselected.
        assertTrue(form.contains("<option value=\"" + blue + "\" selected=\"selected\">Blue</option>"));
        assertFalse(form.contains("selected=\"selected\">Gold"));
        assertTrue(form.contains("<p class=\"summary\">Team: Blue</p>"), form);
        // form to JQL: one team gives =, two give in
        assertTrue(plugin.page("admin", "/secure/IssueNavigator.jspa?" + field + "=Blue").html.contains("Team = &quot;" + blue + "&quot;</code>"));
        String both = plugin.page("admin", "/secure/IssueNavigator.jspa?" + field + "=" + blue + "&" + field + "=" + gold).html;
        // Two values give an in clause that lists both ids in the order given, and the result list
        // shows both issues.
        assertTrue(both.contains("Team in (&quot;" + blue + "&quot;, &quot;" + gold + "&quot;)</code>"));
        assertTrue(both.contains("<li>ALPHA-2</li>\n<li>BETA-1</li>"));
    }

    @Test
    void severalTeamsInOneClauseFillTheFormAndTwoClausesDoNotFitIt() throws Exception {
        // Teams without a lead; only their ids are needed for the option checks.
        int cyan = team("Cyan", null);
        int rust = team("Rust", null);
        String form = plugin.page("admin", "/secure/IssueNavigator.jspa?jql=" + encode("Team in (Cyan, Rust)")).html;
        assertTrue(form.contains("<option value=\"" + cyan + "\" selected=\"selected\">Cyan</option>")
                && form.contains("<option value=\"" + rust + "\" selected=\"selected\">Rust</option>"), form);
        // A Team clause beside a clause on another field still fits the form, while two Team
        // clauses joined by AND do not.
        assertTrue(fitsTheForm(teamField(), "Team in (Cyan, Rust) AND project = ALPHA"));
        assertFalse(fitsTheForm(teamField(), "Team = Cyan AND Team = Rust"));
    }

    @Test
    void statisticsGroupIssuesByTeamWithTheJqlOfEachGroup() throws Exception {
        String field = teamField();
        int violet = team("Violet", null);
        edit("BETA-2", field, "\"Violet\"");
        // Gadget statistics for project BETA grouped by the Team field; statType is the field id,
        // and the jql parameter is project = BETA, encoded.
        JsonObject statistics = plugin.call("admin", "GET", "/rest/gadget/1.0/statistics?statType=" + field + "&jql=project%20%3D%20BETA", null)
                .body.getAsJsonObject();
        // The cf[...] form of the field id, as the JQL of each group writes it.
        String cf = "cf[" + field.substring(12) + "]";
        // BETA-2 forms the Violet group with a count of 1. Its JQL adds a clause on the team's
        // quoted id to the project clause, in which BETA is quoted. The group of issues without a
        // team gets an is EMPTY clause instead.
        assertTrue(statistics.toString().contains("{\"key\":\"Violet\",\"value\":1,\"jql\":\"project = \\\"BETA\\\" AND " + cf
                + " = \\\"" + violet + "\\\"\"}"), statistics.toString());
        assertTrue(statistics.toString().contains("\"jql\":\"project = \\\"BETA\\\" AND " + cf + " is EMPTY\""), statistics.toString());
    }

    @Test
    void theTeamRoleFieldStoresShowsAndFindsARole() throws Exception {
        // The Team Role field and the default role come from the plug-in's services; the pages
        // below show this role as Member.
        String field = plugin.component(TeamRoleCustomFieldService.class).getTeamRoleCustomField().get().getId();
        int role = plugin.component(TeamRoleService.class).getDefaultTeamRole().get().getId();
        assertEquals(204, edit("BETA-2", field, String.valueOf(role)));
        // 99 sent as a string is accepted and stored although no role has that id; the view then
        // shows a not-found text with the raw value.
        assertEquals(204, edit("ALPHA-1", field, "\"99\""));
        assertTrue(plugin.page("admin", "/browse/BETA-2").html.contains("-val\">Member</dd>"));
        String page = plugin.page("admin", "/browse/ALPHA-1").html;
        assertTrue(page.contains("-val\">The role was not found. (99)</dd>"), page);
        assertTrue(plugin.page("admin", "/secure/EditIssue.jspa?key=BETA-2").html.contains("<option value=\"" + role + "\" selected=\"selected\">Member</option>"));
        assertEquals("BETA-2", keys("\"Team Role\" = Member"));
        // The form is given the role id and the value x; only the id makes it into the JQL and the
        // select.
        String form = plugin.page("admin", "/secure/IssueNavigator.jspa?" + field + "=" + role + "&" + field + "=x").html;
        assertTrue(form.contains("&quot;Team Role&quot; = " + role + "</code>"), form);
        assertTrue(form.contains("<option value=\"" + role + "\" selected=\"selected\">Member</option>"), form);
        // JQL that names the role is turned into the selected option and the summary line.
        String byName = plugin.page("admin", "/secure/IssueNavigator.jspa?jql=" + encode("\"Team Role\" = Member")).html;
        assertTrue(byName.contains("selected=\"selected\">Member</option>") && byName.contains("<p class=\"summary\">Team Role: Member</p>"), byName);
        // The statistics group BETA-2 under the role's name, Member.
        assertTrue(plugin.call("admin", "GET", "/rest/gadget/1.0/statistics?statType=" + field + "&jql=project%20%3D%20BETA", null).body.toString()
                .contains("{\"key\":\"Member\",\"value\":1,"));
    }

    @Test
    void severalRolesInOneClauseFillTheFormAndTwoClausesDoNotFitIt() throws Exception {
        String field = plugin.component(TeamRoleCustomFieldService.class).getTeamRoleCustomField().get().getId();
        // Member and Tester in one in clause both end up selected, while two role clauses joined
        // by AND are reported as not fitting the form.
        String form = plugin.page("admin", "/secure/IssueNavigator.jspa?jql=" + encode("\"Team Role\" in (Member, Tester)")).html;
        assertTrue(form.contains("selected=\"selected\">Member</option>") && form.contains("selected=\"selected\">Tester</option>"), form);
        assertFalse(fitsTheForm(field, "\"Team Role\" = Member AND \"Team Role\" = Tester"));
    }

    // As the host asks a field's searcher whether the query can be shown in the search form.
    private static boolean fitsTheForm(String field, String jql) {
        // The admin user is the one the query is parsed for and the one passed to the transformer.
        ApplicationUser admin = plugin.component(UserManager.class).getUserByName("admin");
        // The field's searcher supplies the input transformer that gives the answer; the search
        // context is an anonymous implementation that overrides nothing.
        return plugin.component(CustomFieldManager.class).getCustomFieldObject(field).getCustomFieldSearcher().getSearchInputTransformer()
                .doRelevantClausesFitFilterForm(admin, plugin.component(SearchService.class).parseQuery(admin, jql).getQuery(), new SearchContext() {
                });
    }

    /**
     * Creates a team as admin and returns its new id. The lead key is left out of the JSON when it
     * is null, and the name is concatenated unescaped, so it must hold no quotes.
     */
    private static int team(String name, String lead) throws Exception {
        return plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"" + name + "\"" + (lead == null ? "" : ",\"lead\":\"" + lead + "\"") + "}")
                .body.getAsJsonObject().get("id").getAsInt();
    }

    /**
     * Synchronized, so that threads calling it at the same time do one lookup and all get the same
     * cached id.
     */
    private static synchronized String teamField() throws Exception {
        if (teamField == null) {
            teamField = plugin.component(TeamCustomFieldService.class).getTeamCf().get().getId();
        }
        return teamField;
    }

    /**
     * Cuts the edit page from the field's select tag to the first closing select tag after it.
     * When the select is missing, start is -1 and substring throws.
     */
    private static String teamSelect(String issue) throws Exception {
        String page = plugin.page("admin", "/secure/EditIssue.jspa?key=" + issue).html;
        int start = page.indexOf("<select name=\"" + teamField() + "\">");
        return page.substring(start, page.indexOf("</select>", start));
    }

    /**
     * The json argument is spliced in as a raw JSON value, so a string needs its own quotes (e.g.
     * "Green" with quotes), while null or a number goes bare. The status is returned: 204 on
     * success and 400 on a refused value in these tests.
     */
    private static int edit(String issue, String field, String json) throws Exception {
        return plugin.call("admin", "PUT", "/rest/api/2/issue/" + issue, "{\"fields\":{\"" + field + "\":" + json + "}}").status;
    }

    /**
     * Reads one field of the issue as text with every double quote removed, so a stored string id
     * and a number read the same. A missing field and JSON null both give the text null.
     */
    private static String value(String issue, String field) throws Exception {
        return String.valueOf(plugin.call("admin", "GET", "/rest/api/2/issue/" + issue, null).body.getAsJsonObject().getAsJsonObject("fields").get(field))
                .replace("\"", "");
    }

    /**
     * Runs the search as admin and joins the issue keys in the order returned, one space apart. No
     * hits give an empty string, and two give e.g. ALPHA-2 BETA-1.
     */
    private static String keys(String jql) throws Exception {
        StringBuilder keys = new StringBuilder();
        plugin.call("admin", "GET", "/rest/api/2/search?jql=" + encode(jql), null).body.getAsJsonObject().getAsJsonArray("issues")
                .forEach(issue -> keys.append(keys.length() == 0 ? "" : " ").append(issue.getAsJsonObject().get("key").getAsString()));
        return keys.toString();
    }

    private static String encode(String text) {
        // Form encoding: a space becomes +, and quotes, brackets and = are percent-encoded.
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
