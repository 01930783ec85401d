// Stand-in for the host's own user administration (Jira is not available here): an administrator
// (ADMINISTER) adds and edits users, adds and deletes groups, and adds users to groups and removes
// them, over REST under /rest/api/2. The user and group managers publish the host's events.
package com.atlassian.jira.standin;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.StandInUser;
import com.atlassian.jira.user.util.UserManager;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UserAdministrationResource {
    private final UserManager userManager;
    private final GroupManager groupManager;
    private final GlobalPermissionManager globalPermissionManager;
    private final JiraAuthenticationContext authenticationContext;
    private final Map<String, String> passwords;

    UserAdministrationResource(UserManager userManager, GroupManager groupManager, GlobalPermissionManager globalPermissionManager,
                               JiraAuthenticationContext authenticationContext, Map<String, String> passwords) {
        this.userManager = userManager;
        this.groupManager = groupManager;
        this.globalPermissionManager = globalPermissionManager;
        this.authenticationContext = authenticationContext;
        this.passwords = passwords;
    }

    /**
     * A new user: {"name", "password", "displayName", "emailAddress"}; the key is the next free
     * JIRAUSERnnnnn, so it differs from the name.
     */
    @POST
    @Path("user")
    public synchronized Response createUser(Map<String, String> body) {
        checkAdministrator();
        String name = body.get("name");
        // This stub turns away a request that has no password with 400, whereas Jira's own
        // create-user call accepts a missing password and makes up a random one.
        if (isBlank(name) || isBlank(body.get("password")) || userManager.getUserByName(name) != null) {
            return error(Response.Status.BAD_REQUEST, "A user needs a name that is not taken and a password");
        }
        long next = userManager.getAllUsers().stream().map(ApplicationUser::getKey).filter(key -> key.matches("JIRAUSER\\d+"))
                .mapToLong(key -> Long.parseLong(key.substring(8))).max().orElse(10000) + 1;
        StandInUser user = new StandInUser("JIRAUSER" + next, name, body.getOrDefault("displayName", name), body.get("emailAddress"), true);
        passwords.put(name, body.get("password"));
        userManager.addUser(user);
        return Response.status(Response.Status.CREATED).entity(bean(user)).build();
    }

    /**
     * Edits the user named: the "displayName", "emailAddress" and "active" the body gives.
     */
    @PUT
    @Path("user")
    public Response updateUser(@QueryParam("username") String userName, Map<String, Object> body) {
        checkAdministrator();
        ApplicationUser user = userManager.getUserByName(userName);
        if (user == null) {
            return error(Response.Status.NOT_FOUND, "No user " + userName);
        }
        StandInUser edited = new StandInUser(user.getKey(), user.getUsername(),
                body.containsKey("displayName") ? (String) body.get("displayName") : user.getDisplayName(),
                body.containsKey("emailAddress") ? (String) body.get("emailAddress") : user.getEmailAddress(),
                body.containsKey("active") ? Boolean.TRUE.equals(body.get("active")) : user.isActive());
        userManager.updateUser(edited);
        return Response.ok(bean(edited)).build();
    }

    @POST
    @Path("group")
    public Response createGroup(Map<String, String> body) {
        checkAdministrator();
        String name = body.get("name");
        if (isBlank(name) || groupManager.groupExists(name)) {
            return error(Response.Status.BAD_REQUEST, "A group needs a name that is not taken");
        }
        groupManager.createGroup(name);
        return Response.status(Response.Status.CREATED).entity(Map.of("name", name)).build();
    }

    @DELETE
    @Path("group")
    public Response deleteGroup(@QueryParam("groupname") String groupName) {
        checkAdministrator();
        if (!groupManager.groupExists(groupName)) {
            return error(Response.Status.NOT_FOUND, "No group " + groupName);
        }
        groupManager.deleteGroup(groupName);
        return Response.ok().build();
    }

    /**
     * Adds the user {"name"} to the group.
     */
    @POST
    @Path("group/user")
    public Response addUserToGroup(@QueryParam("groupname") String groupName, Map<String, String> body) {
        checkAdministrator();
        String userName = body.get("name");
        if (!groupManager.groupExists(groupName) || userManager.getUserByName(userName) == null) {
            return error(Response.Status.NOT_FOUND, "No group " + groupName + " or no user " + userName);
        }
        groupManager.addUserToGroup(userName, groupName);
        return Response.status(Response.Status.CREATED).entity(Map.of("name", groupName)).build();
    }

    @DELETE
    @Path("group/user")
    public Response removeUserFromGroup(@QueryParam("groupname") String groupName, @QueryParam("username") String userName) {
        checkAdministrator();
        if (!groupManager.isUserInGroup(userName, groupName)) {
            return error(Response.Status.NOT_FOUND, "No user " + userName + " in group " + groupName);
        }
        groupManager.removeUserFromGroup(userName, groupName);
        return Response.ok().build();
    }

    private void checkAdministrator() {
        if (!globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, authenticationContext.getLoggedInUser())) {
            throw new WebApplicationException(error(Response.Status.FORBIDDEN, "Only administrators may administer users and groups"));
        }
    }

    private static Map<String, Object> bean(ApplicationUser user) {
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("key", user.getKey());
        bean.put("name", user.getUsername());
        bean.put("displayName", user.getDisplayName());
        bean.put("emailAddress", user.getEmailAddress());
        bean.put("active", user.isActive());
        return bean;
    }

    private static Response error(Response.Status status, String message) {
        return Response.status(status).entity(Map.of("errorMessages", java.util.List.of(message))).type(MediaType.APPLICATION_JSON).build();
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
