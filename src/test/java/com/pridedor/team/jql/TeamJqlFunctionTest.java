/*
 * Builds two teams, a program, project links and a Team field value on ALPHA-1 through admin REST
 * calls run once before the tests. It then sends JQL through the search REST endpoint and compares
 * the result. keys reduces a search to its issue keys, joined by single spaces, and errors reduces
 * it to the JSON text of its errorMessages array; both go through search. The setup order matters,
 * because each later call puts ids returned by earlier ones into its path or body.
 */
package com.pridedor.team.jql;

import com.google.gson.JsonObject;
import com.pridedor.StartedPlugin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The JQL functions as the host's search runs them. Team Red (in program Apollo) is linked to the
 * project BETA and set on ALPHA-1 in the start's Team field; team Blue (in no program) is linked to
 * ALPHA.
 */
class TeamJqlFunctionTest {
    @RegisterExtension
    static final StartedPlugin plugin = new StartedPlugin();

    /**
     * Kept in a static field so a test can pass Red by its id instead of its name.
     */
    private static int red;

    @BeforeAll
    static void teamsProgramsLinksAndAnIssuesTeam() throws Exception {
        red = plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"Red\"}").body.getAsJsonObject().get("id").getAsInt();
        int blue = plugin.call("admin", "POST", "/rest/teams/2/team", "{\"name\":\"Blue\"}").body.getAsJsonObject().get("id").getAsInt();
        int apollo = plugin.call("admin", "POST", "/rest/teams/2/program", "{\"name\":\"Apollo\"}").body.getAsJsonObject().get("id").getAsInt();
        plugin.call("admin", "PUT", "/rest/teams/2/team/" + red + "/program?programId=" + apollo, null);
        // Going by the class comment, scope 10001 is the project BETA and 10000 is ALPHA.
        plugin.call("admin", "POST", "/rest/teams/2/team/" + red + "/link/", "{\"scopeType\":\"project\",\"scope\":10001}");
        plugin.call("admin", "POST", "/rest/teams/2/team/" + blue + "/link/", "{\"scopeType\":\"project\",\"scope\":10000}");
        plugin.call("admin", "PUT", "/rest/teams/2/field/ALPHA-1?teamId=" + red, null);
    }

    @Test
    void theFunctionsFindTheProjectsAndTeamsOfTeamsAndPrograms() throws Exception {
        assertEquals("BETA-1 BETA-2", keys("project in teamProjects(Red)"));
        // A quoted id and a name can be mixed in one call, and the union of both teams' projects
        // comes back.
        assertEquals("ALPHA-1 ALPHA-2 ALPHA-3 BETA-1 BETA-2", keys("project in teamProjects(\"" + red + "\", Blue)"));
        assertEquals("BETA-1 BETA-2", keys("project in programProjects(Apollo)"));
        assertEquals("ALPHA-1", keys("\"Team\" in programTeams(Apollo)"));
        // The argument 1 is expected to resolve to Apollo as a program id, and the AND clause
        // narrows the match to ALPHA.
        assertEquals("ALPHA-1", keys("Team in programTeams(1) AND project in (ALPHA)"));
    }

    @Test
    void unknownTeamsAndProgramsGetTheFunctionsMessages() throws Exception {
        // Only the unknown argument is reported, because Red resolves.
        assertEquals("[\"No team with the name or id \\\"Nope\\\" was found.\"]", errors("project in teamProjects(Red, Nope)"));
        assertEquals("[\"No team with the name or id \\\"99\\\" was found.\"]", errors("project in teamProjects(99)"));
        assertEquals("[\"No program with the name or id \\\"Nope\\\" was found.\"]", errors("project in programProjects(Nope)"));
        assertEquals("[\"No program with the name or id \\\"7\\\" was found.\"]", errors("Team in programTeams(7)"));
        // A call with no arguments is refused with the arity message.
        assertEquals("[\"Function 'programTeams' expects at least 1 argument(s) but got 0.\"]", errors("Team in programTeams()"));
    }

    private static String keys(String jql) throws Exception {
        StringBuilder keys = new StringBuilder();
        // The length check leaves out the separator before the first key, so one issue gives just
        // its key and no issues give an empty string.
        search(jql).getAsJsonArray("issues").forEach(issue -> keys.append(keys.length() == 0 ? "" : " ").append(issue.getAsJsonObject().get("key").getAsString()));
        return keys.toString();
    }

    private static String errors(String jql) throws Exception {
        return search(jql).getAsJsonArray("errorMessages").toString();
    }

    private static JsonObject search(String jql) throws Exception {
        // The JQL is URL-encoded because it holds spaces, quotes and parentheses.
        return plugin.call("admin", "GET", "/rest/api/2/search?jql=" + URLEncoder.encode(jql, StandardCharsets.UTF_8), null).body.getAsJsonObject();
    }
}
