/*
 * Renders the team screens as pages and checks their HTML for several users. It covers the teams
 * browser with its filters and my-teams list, the team view's tabs, the configuration section, the
 * permission page for anonymous and unauthorised callers, the administration screen and the teams
 * menu. teams runs once before all tests and fills static fields with shared data: Red with a
 * lead, a mission and a project link, Blue with bob as a member, and a program Apollo holding Red.
 * The test that strips the lead's permissions restores them before it ends. all pulls the first
 * capture group of each regex match out of the HTML, and listed and tab build on it and on
 * plugin.page to reach a list of team names or a view's tab content.
 */
package com.pridedor.team.ui;

import com.google.gson.JsonElement;
import com.pridedor.StartedPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TeamScreensTest {
    @RegisterExtension
    static final StartedPlugin plugin = new StartedPlugin();
    /**
     * Paths of the teams browser, of a single team's view, which takes the team id appended, and
     * of the administration screen.
     */
    private static final String BROWSER = "/secure/TempoTeams!default.jspa";
    private static final String VIEW = "/secure/TempoTeam!default.jspa?teamId=";
    private static final String ADMIN = "/secure/TempoTeamsConfiguration!default.jspa";
    /**
     * Set once in teams and read by the tests that follow.
     */
    private static int red;
    private static int blue;
    private static int program;
    private static int bobMember;

    @BeforeAll
    static void teams() throws Exception {
        // The mission holds a blank line and markup, which the summary test expects as two
        // paragraphs with the markup escaped.
        red = create("{\"name\":\"Red\",\"summary\":\"Red team\",\"mission\":\"Ship it\\n\\n<b>now</b>\",\"lead\":\"JIRAUSER10100\"}");
        blue = create("{\"name\":\"Blue\",\"summary\":\"Blue team\"}");
        // Apollo takes Red by name, not by id.
        program = plugin.call("admin", "POST", "/rest/teams/2/program", "{\"name\":\"Apollo\",\"teams\":[{\"name\":\"Red\"}]}")
                .body.getAsJsonObject().get("id").getAsInt();
        // Scans the roles for the one flagged default; if several are flagged the last one wins,
        // and role stays 0 when none is.
        int role = 0;
        for (JsonElement r : plugin.call("admin", "GET", "/rest/teams/2/role", null).body.getAsJsonArray()) {
            role = r.getAsJsonObject().get("default").getAsBoolean() ? r.getAsJsonObject().get("id").getAsInt() : role;
        }
        // bob's member id comes from member.teamMemberId in the reply, and the members tab later
        // opens it.
        bobMember = plugin.call("admin", "POST", "/rest/teams/2/team/" + blue + "/member", "{\"member\":{\"name\":\"bob\",\"type\":\"USER\"},"
                + "\"membership\":{\"dateFrom\":\"2024-01-01\",\"dateTo\":\"2027-12-31\",\"availability\":\"60\",\"role\":{\"id\":" + role + "}}}")
                .body.getAsJsonObject().getAsJsonObject("member").get("teamMemberId").getAsInt();
        // Links Red to project 10001, which its summary shows as Project 10001.
        plugin.call("admin", "POST", "/rest/teams/2/team/" + red + "/link", "{\"scopeType\":\"project\",\"scope\":10001}");
    }

    private static int create(String team) throws Exception {
        return plugin.call("admin", "POST", "/rest/teams/2/team", team).body.getAsJsonObject().get("id").getAsInt();
    }

    /**
     * Returns group 1 of every match, in order, so each regex passed here needs one capturing
     * group.
     */
    private static List<String> all(String html, String regex) {
        List<String> found = new ArrayList<>();
        Matcher matcher = Pattern.compile(regex).matcher(html);
        while (matcher.find()) {
            found.add(matcher.group(1));
        }
        return found;
    }

    private static List<String> listed(String user, String query) throws Exception {
        // Matches the name link in each team-<id> row of the browser's table.
        return all(plugin.page(user, BROWSER + query).html, "<tr id=\"team-\\d+\"><td><a [^>]*>([^<]*)</a>");
    }

    /**
     * Fails the test, with the page as its message, unless the status is 200; if no tab-content
     * div exists, indexOf gives -1 and substring throws.
     */
    private static String tab(String user, int team, String query) throws Exception {
        StartedPlugin.Page page = plugin.page(user, VIEW + team + query);
        assertEquals(200, page.status, page.html);
        return page.html.substring(page.html.indexOf("<div id=\"tab-content\""));
    }

    @Test
    void theTeamsBrowserListsAndSearchesTeamsAndShowsMyTeams() throws Exception {
        StartedPlugin.Page page = plugin.page("admin", BROWSER);
        assertEquals(200, page.status);
        // containsAll is used because the browser lists other teams too, such as Default Team.
        assertTrue(listed("admin", "").containsAll(List.of("Blue", "Red")), page.html);
        // Red's row shows the lead's display name, the program and the summary in adjacent cells.
        assertTrue(page.html.contains(">Red</a></td><td>Alice Anders</td><td>Apollo</td><td>Red team</td>"), page.html);
        assertEquals(List.of("Red"), listed("admin", "?lead=alice"));
        assertEquals(List.of("Blue", "Default Team"), listed("admin", "?members=bob"), "bob is in the default team through his group");
        // An empty second programs value and an empty searchContain are tolerated and filter
        // nothing.
        assertEquals(List.of("Red"), listed("admin", "?programs=" + program + "&programs=&searchContain="));
        // searchContain matches whatever the case.
        assertEquals(List.of("Blue"), listed("admin", "?searchContain=BLUE"));
        // Filters combine, and no team has both alice as lead and bob as a member.
        assertEquals(List.of(), listed("admin", "?lead=alice&members=bob"));
        String programs = plugin.page("admin", BROWSER + "?section=programs").html;
        assertTrue(programs.contains("<td>Apollo</td><td><a href=\"TempoTeam!default.jspa?teamId=" + red + "\">Red</a>"), programs);
        assertTrue(programs.contains("<option value=\"alice\">Alice Anders</option>"), "the searched lead is a recent user");

        assertEquals(List.of(), listed("bob", "?searchContain=Red"), "bob may not see the private team Red");
        // The (?s) flag lets .*? cross line breaks, and the lazy match stops at the first closing
        // ul.
        String myTeams = "<ul id=\"my-teams\">(?s)(.*?)</ul>";
        assertTrue(all(plugin.page("bob", BROWSER).html, myTeams).get(0).contains(">Blue<"));
        assertFalse(all(plugin.page("bob", BROWSER).html, myTeams).get(0).contains(">Red<"));
        // alice, never added to Red as a member, still finds it under her teams as its lead.
        assertTrue(all(plugin.page("alice", BROWSER).html, myTeams).get(0).contains(">Red<"), "the lead's team");
    }

    @Test
    void theTeamViewOpensOnSummaryMembersLinksAndWorkingDays() throws Exception {
        String summary = tab("admin", red, "");
        assertTrue(summary.contains("class=\"section-overview tab-summary\""));
        // Each blank-line block of the mission becomes a paragraph, and its markup is escaped.
        assertTrue(summary.contains("<p>Ship it</p>\n<p>&lt;b&gt;now&lt;/b&gt;</p>"), summary);
        assertTrue(summary.contains("Alice Anders (Lead)"));
        assertTrue(summary.contains("<li>Project 10001</li>"));
        // Red has a link but no members, so only the members hint appears, pointing to the members
        // tab of the configuration section.
        assertTrue(summary.contains("The team has no members yet: <a href=\"TempoTeam!default.jspa?teamId=" + red + "&tab=members&section=configuration\">"));
        assertFalse(summary.contains("The team has no links yet"));
        String blueSummary = tab("bob", blue, "");
        // The summary shows bob's role, availability and date range; Member is the role found as
        // default in teams.
        assertTrue(blueSummary.contains("Bob Berg</td>\n<td>Member</td><td>60 %</td>\n<td>Jan 1, 2024 – Dec 31, 2027</td>"), blueSummary);
        assertFalse(blueSummary.contains("get-started"), "no hints for a user who may not manage the team");

        String page = plugin.page("admin", VIEW + red).html;
        // The tab links are read in page order, and the backreference makes each href's tab value
        // equal the link's id.
        assertEquals(List.of("summary", "members", "links", "workingdays"), all(page, "<a id=\"tab-(\\w+)\" href=\"/secure/TempoTeam!default.jspa\\?teamId=" + red + "&amp;tab=\\1&amp;section=overview\""));
        assertTrue(tab("bob", blue, "&tab=members&memberId=" + bobMember).contains("<dd>Bob Berg (bob)</dd>"));
        assertTrue(tab("admin", red, "&tab=links").contains("Jira Software is not installed"));
        assertTrue(tab("admin", red, "&tab=workingdays").contains("You may move the members"));
        assertTrue(tab("bob", blue, "&tab=workingdays").contains("Only an administrator of the plug-in"));
        // A team name holding an ampersand and angle brackets is escaped in the page title.
        assertTrue(plugin.page("admin", VIEW + create("{\"name\":\"R&D <Ops>\"}")).html.contains("<title>R&amp;D &lt;Ops&gt;</title>"));
    }

    @Test
    void configurationOpensForAdministratorsAndLeadsWhoManageTheTeam() throws Exception {
        String configuration = tab("admin", red, "&section=configuration");
        assertTrue(configuration.contains("class=\"section-configuration tab-team\""));
        // Red was created without a visibility setting and is shown as private.
        assertTrue(configuration.contains("<dt>Visibility</dt><dd>Private</dd>"));
        assertTrue(plugin.page("admin", VIEW + red).html.contains("id=\"section-configuration\""));

        // bob asks for the configuration section but is given the summary tab instead.
        assertTrue(tab("bob", blue, "&section=configuration").contains("class=\"section-overview tab-summary\""), "a member gets the summary");
        assertFalse(plugin.page("bob", VIEW + blue).html.contains("id=\"section-configuration\""));
        assertTrue(plugin.page("alice", VIEW + red).html.contains("id=\"section-configuration\""), "the lead gets the section's link");
        assertTrue(tab("alice", red, "&section=configuration&tab=links").contains("class=\"section-configuration tab-links\""), "team.lead holds team.manage");
        String groups = "/rest/teams/2/permissionGroups/team/" + red;
        int leads = 0;
        // Finds the id of the team.lead permission group by name; leads stays 0 if none matches.
        for (JsonElement g : plugin.call("admin", "GET", groups, null).body.getAsJsonArray()) {
            leads = g.getAsJsonObject().get("name").getAsString().equals("team.lead") ? g.getAsJsonObject().get("id").getAsInt() : leads;
        }
        // Removing every permission from team.lead sends alice back to the summary; the next PUT
        // gives back team.manage so later tests still treat her as a manager.
        plugin.call("admin", "PUT", groups, "{\"id\":" + leads + ",\"name\":\"team.lead\",\"permissions\":{}}");
        assertTrue(tab("alice", red, "&section=configuration&tab=links").contains("class=\"section-overview tab-summary\""), "without team.manage");
        plugin.call("admin", "PUT", groups, "{\"id\":" + leads + ",\"name\":\"team.lead\",\"permissions\":{\"permissions.team.manage\":true}}");
    }

    @Test
    void twoUsersViewingTeamsAtOnceEachSeeTheirOwnTeam() throws Exception {
        // Alternates alice on Red and bob on Blue over 400 requests on 16 threads; a page showing
        // the other team's summary means state leaked between concurrent requests.
        ExecutorService pool = Executors.newFixedThreadPool(16);
        List<Future<String>> pages = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            boolean alice = i % 2 == 0;
            pages.add(pool.submit(() -> plugin.page(alice ? "alice" : "bob", VIEW + (alice ? red : blue)).html));
        }
        for (int i = 0; i < pages.size(); i++) {
            // Even indexes were alice's requests, so they must not show Blue team; get rethrows
            // any failure of the request.
            assertFalse(pages.get(i).get().contains(i % 2 == 0 ? "Blue team" : "Red team"));
        }
        pool.shutdown();
    }

    @Test
    void anonymousAndUnauthorisedUsersGetThePermissionPage() throws Exception {
        StartedPlugin.Page anonymous = plugin.page(null, VIEW + red);
        // An anonymous caller gets 401 with a challenge and the login message.
        assertEquals(401, anonymous.status);
        assertNotNull(anonymous.challenge);
        assertTrue(anonymous.html.contains("You are not logged in"));
        assertEquals(401, plugin.page(null, BROWSER).status);
        // dave gets 401 on the browser, like an anonymous caller.
        assertEquals(401, plugin.page("dave", BROWSER).status);
        StartedPlugin.Page hidden = plugin.page("carol", VIEW + red);
        assertEquals(403, hidden.status);
        assertTrue(hidden.html.contains("You do not have permission to see this page."));
        // An unknown team id also gives carol 403, not 404.
        assertEquals(403, plugin.page("carol", VIEW + 999).status);
    }

    @Test
    void theAdminScreenOpensForTheAdministratorOnly() throws Exception {
        StartedPlugin.Page admin = plugin.page("admin", ADMIN);
        assertEquals(200, admin.status);
        assertTrue(admin.html.contains("<li class=\"active\"><a id=\"tempo_teams_config\""), "the admin menu's item");
        assertEquals(403, plugin.page("bob", ADMIN).status);
        assertEquals(401, plugin.page(null, ADMIN).status);

        // Makes the field required in field configuration 10000, which the layouts table then
        // shows as Required for Default Field Configuration.
        plugin.call("admin", "PUT", "/rest/teams/2/field/fieldconfig/10000/true", null);
        String layouts = plugin.page("admin", ADMIN).html;
        assertTrue(layouts.contains("The Team field is Team."), layouts);
        assertTrue(layouts.contains("<tr><td>Default Field Configuration</td><td>Required</td></tr>"));
    }

    @Test
    void theTeamsMenuListsRecentTeamsAndAllTeams() throws Exception {
        List<Integer> teams = new ArrayList<>();
        // Visits M1 to M5 in turn and then M2 again, so from most to least recent the order is M2,
        // M5, M4, M3, M1.
        for (String name : List.of("M1", "M2", "M3", "M4", "M5")) {
            teams.add(create("{\"name\":\"" + name + "\"}"));
            plugin.page("admin", VIEW + teams.get(teams.size() - 1));
        }
        plugin.page("admin", VIEW + teams.get(1));
        String menu = plugin.page("admin", BROWSER).html;
        // Only four recent teams are expected before All teams, so M1, the least recent, drops
        // out, along with any team admin viewed in an earlier test.
        assertEquals(List.of("M2", "M5", "M4", "M3", "All teams"), all(menu, "<li><a id=\"(?:team_\\d+|tempo_teams_dropdown_item)\" href=\"[^\"]*\" title=\"[^\"]*\">([^<]*)</a>"));
        assertTrue(menu.contains("<a id=\"tempo_teams_menu_config\""), "team administrators get the configuration link");
        // The page also loads the plugin's stylesheet and script.
        assertTrue(menu.contains("<link rel=\"stylesheet\" href=\"/download/resources/com.pridedor.tempo-teams:teams/teams.css\">"));
        assertTrue(menu.contains("<script src=\"/download/resources/com.pridedor.tempo-teams:teams/teams.js\"></script>"));

        String bobs = plugin.page("bob", VIEW + blue).html;
        // bob's menu holds only Blue, the team he just viewed, and All teams.
        assertEquals(List.of("Blue", "All teams"), all(bobs, "<li><a id=\"(?:team_\\d+|tempo_teams_dropdown_item)\" href=\"[^\"]*\" title=\"[^\"]*\">([^<]*)</a>"));
        assertFalse(bobs.contains("tempo_teams_menu_config"));
        assertFalse(bobs.contains("tempo-team-permissions"), "the toolbar's permission link needs team administration");
        assertFalse(bobs.contains("tempo-team-mode-planning"), "planning needs a licensed product");
        // admin gets the toolbar link to Blue's permission endpoint.
        assertTrue(plugin.page("admin", VIEW + blue).html.contains("<a id=\"tempo-team-permissions\" href=\"/rest/teams/2/permission/team/" + blue + "\""));
    }
}
