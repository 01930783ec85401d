/*
 * Serves JSON REST endpoints under "user". They look up a user, read a named user's most recent
 * team, store a team for the caller, list a user's team memberships in a date range, list team
 * members who can be assigned to an issue, and feed a user picker. Each endpoint checks its query
 * or path parameters first and answers failures with an error response built by RestUtil before it
 * calls the team, user, issue or history services. The picker runs through getUsers, which takes
 * the caller's picker history or a search hit list, caps it at the autocomplete limit and renders
 * each user as an HTML snippet via formatUser. The Guava Function fields at the end turn domain
 * objects into the serialized beans.
 */
package com.pridedor.team.rest.v2;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.user.search.UserPickerSearchService;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserHistoryItem;
import com.atlassian.jira.user.UserHistoryManager;
import com.atlassian.jira.util.DelimeterInserter;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.opensymphony.util.TextUtils;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.core.view.api.DateUtils;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.service.RestUtil;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.api.user.UserAvatarService;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.platform.jira.project.JiraProjectUtils;
import com.pridedor.platform.jira.user.JiraUserUtils;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamManager;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.api.history.TeamsHistoryService;
import com.pridedor.team.api.link.TeamLink;
import com.pridedor.team.api.link.TeamLinkService;
import com.pridedor.team.api.member.TeamMembership;
import com.pridedor.team.rest.v1.TeamBean;
import com.pridedor.team.service.TeamsAvatarManager;
import com.pridedor.team.service.visibility.TeamVisibilityService;

import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.joda.time.LocalDate;

import static com.atlassian.jira.permission.ProjectPermissions.BROWSE_PROJECTS;
import static com.atlassian.jira.util.ErrorCollection.Reason.FORBIDDEN;
import static com.atlassian.jira.util.ErrorCollection.Reason.NOT_LOGGED_IN;
import static com.pridedor.core.rest.api.CacheControl.never;
import static com.pridedor.platform.jira.user.JiraUserUtils.toApplicationUser;

@Path ("user")
@Consumes (MediaType.APPLICATION_JSON)
@Produces (MediaType.APPLICATION_JSON)
@PublicApi
public class TempoTeamsUserResource {

    private static final Logger log = Logger.getLogger(TempoTeamsUserResource.class);
    // History type under which the picker's recent users are read; getUsers treats each history
    // item's entity id as a user key.
    private static final UserHistoryItem.Type userHistoryType = new UserHistoryItem.Type("teamSearch");

    private final TeamService teamService;
    private final TeamLinkService teamLinkService;
    private final UserPickerSearchService userPickerSearchService;
    private final ApplicationProperties applicationProperties;
    private final UserHistoryManager userHistoryManager;
    private final UserAuthenticationContext authContext;
    private final UserAvatarService avatarService;
    private final UserRepository userRepository;
    private final TeamsAvatarManager teamsAvatarManager;
    private final TeamsHistoryService teamsHistoryService;
    private final TeamManager teamManager;
    private final IssueManager issueManager;
    private final TempoPermissionManager tempoPermissionManager;
    private final I18nResources i18nResources;
    private final TeamVisibilityService teamVisibilityService;

    // Every collaborator is injected here and held in a final field; none is checked for null.
    public TempoTeamsUserResource(
            TeamService teamService,
            TeamLinkService teamLinkService,
            UserAuthenticationContext authContext,
            UserPickerSearchService userPickerSearchService,
            ApplicationProperties applicationProperties,
            UserHistoryManager userHistoryManager,
            UserAvatarService avatarService,
            UserRepository userRepository,
            final TeamsAvatarManager teamsAvatarManager,
            final TeamsHistoryService teamsHistoryService,
            final TeamManager teamManager,
            final IssueManager issueManager,
            final TempoPermissionManager tempoPermissionManager,
            final I18nResources i18nResources,
            final TeamVisibilityService teamVisibilityService) {
        this.teamService = teamService;
        this.teamLinkService = teamLinkService;
        this.authContext = authContext;
        this.userPickerSearchService = userPickerSearchService;
        this.applicationProperties = applicationProperties;
        this.userHistoryManager = userHistoryManager;
        this.avatarService = avatarService;
        this.userRepository = userRepository;
        this.teamsAvatarManager = teamsAvatarManager;
        this.teamsHistoryService = teamsHistoryService;
        this.teamManager = teamManager;
        this.issueManager = issueManager;
        this.tempoPermissionManager = tempoPermissionManager;
        this.i18nResources = i18nResources;
        this.teamVisibilityService = teamVisibilityService;
    }

    // A blank name gives NOT_FOUND. With evenWhenUnknown the repository's lenient lookup is used
    // and its result goes into UserBean without a null check here. Otherwise a null from the
    // strict lookup is turned into NOT_FOUND.
    @GET
    public Response getUser(@QueryParam("userName") final String userName, @QueryParam("evenWhenUnknown") final boolean evenWhenUnknown) {
        ErrorCollection errors = new SimpleErrorCollection();
        if (StringUtils.isBlank(userName)) {
            errors.addError("username", i18nResources.getText("tempo-teams.error.username.blank"), ErrorCollection.Reason.NOT_FOUND);
            return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.NOT_FOUND);
        }

        TempoUser user;
        if (evenWhenUnknown) {
            user = userRepository.getUserByNameEvenWhenUnknown(userName);
        } else {
            user = userRepository.getUserByName(userName);
            if (user == null) {
                errors.addError("username", i18nResources.getText("tempo-teams.error.invalid.user", userName), ErrorCollection.Reason.NOT_FOUND);
                return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.NOT_FOUND);
            }
        }

        return Response.ok(new UserBean(user, teamsAvatarManager.getAvatarMap(user))).build();
    }

    @GET
    @Path("/team")
    public Response getActiveTeamForUser(@QueryParam("userName") final String userName) {
        ErrorCollection errors = new SimpleErrorCollection();
        if (StringUtils.isBlank(userName)) {
            errors.addError("username", i18nResources.getText("tempo-teams.error.username.blank"), ErrorCollection.Reason.NOT_FOUND);
            return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.NOT_FOUND);
        }

        TempoUser user = userRepository.getUserByName(userName);
        if (user == null) {
            errors.addError("username", i18nResources.getText("tempo-teams.error.invalid.user", userName), ErrorCollection.Reason.NOT_FOUND);
            return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.NOT_FOUND);
        }

        // A limit of 1 means the list holds at most the one most recent team.
        List<Team> teams = teamsHistoryService.getRecentTeams(user, 1);

        if (teams.isEmpty()) {
            Collection<Team> teamsWithPermission = teamVisibilityService.getTeamsUserCanSee(user);

            if (teamsWithPermission.isEmpty()) {
                errors.addError("username", i18nResources.getText("tempo-teams.error.no.team.for.user", userName), ErrorCollection.Reason.NOT_FOUND);
                return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.NOT_FOUND);
            } else {
                // The history list is reused as the holder so the response line reads its first
                // element in either branch. It is only filled when it was empty, so the first
                // visible team becomes the answer.
                teams.addAll(teamsWithPermission);
            }
        }

        return Response.ok(new TeamBean(teams.iterator().next())).build();
    }

    @PUT
    @Path("/team")
    public Response setActiveTeamForUser(@QueryParam("teamId") int teamId) {
        ServiceOutcome<Team> teamOutcome = teamService.getTeam(teamId);
        if (!teamOutcome.isValid()) {
            return RestUtil.createErrorResponse(teamOutcome);
        }
        teamsHistoryService.storeTeam(authContext.getAuthenticatedUser(), teamOutcome.getReturnedValue());
        return Response.ok(true).build();
    }

    /**
     * This resource is used for fetching memberships for given user in date period. Period is specified by params 'from'
     * and 'to'. Using the 'expand' parameter, allows caller to expand team data in memberships.
     *
     * @param userName name of user which memberships will be fetched
     * @param expand   if expand = teams, returning beans will have team expanded (with all necessary information)
     * @param from     from date to fetch memberships for given user, date should be in ANSI format (YYYY-MM-DD)
     * @param to       to date to fetch memberships for given user, date should be in ANSI format (YYYY-MM-DD)
     * @return if response is valid, HTTP status will be 200 and response body will have json containing user memberships;
     * otherwise response will contain json object with error messages and error status
     */
    @Path("/{userName}/membership")
    @GET
    public Response getUserMemberships(@PathParam("userName") final String userName, @QueryParam("expand") String expand, @QueryParam("from") String from, @QueryParam("to") String to) {
        // Both dates are required: a blank or missing from or to fails with VALIDATION_FAILED
        // before any parsing.
        ErrorCollection errors = new SimpleErrorCollection();

        if (StringUtils.isBlank(from) || StringUtils.isBlank(to)) {
            errors.addError("dates", i18nResources.getText("tempo-teams.error.dates.invalid"), ErrorCollection.Reason.VALIDATION_FAILED);
            return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.VALIDATION_FAILED);
        }

        LocalDate start, end;
        // Both dates are parsed in one try block, so a well-formed from with an unparseable to is
        // still rejected with the dateFormat error.
        try {
            start = DateUtils.stringToLocalDate(from);
            end = DateUtils.stringToLocalDate(to);
        } catch (ParseException e) {
            errors.addError("dateFormat", i18nResources.getText("tempo-teams.error.dateformat.ansi"), ErrorCollection.Reason.VALIDATION_FAILED);
            return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.VALIDATION_FAILED);
        }

        // The outcome maps each team id to that team's memberships for the user in the period. Any
        // invalid outcome is reported as VALIDATION_FAILED, whatever reason the service gave.
        final ServiceOutcome<Map<Integer, Collection<TeamMembership>>> teamServiceOutcome = teamService.getMembershipsForUserInPeriod(userRepository.getUserByName(userName), start, end);
        if (!teamServiceOutcome.isValid()) {
            return RestUtil.createErrorResponse(teamServiceOutcome.getErrorCollection(), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        Collection<TeamMembershipBean> membershipBeans = Lists.newArrayList();

        // Memberships from all teams are flattened into one list. expand is compared ignoring
        // case, so "Teams" also expands. Any other value, including a missing one, gives plain
        // beans.
        for (int teamId : teamServiceOutcome.getReturnedValue().keySet()) {
            if ("teams".equalsIgnoreCase(expand)) {
                // Collections2.transform is a lazy view, but addAll copies it into the list, so
                // the converter runs here once per membership. In the expanded case that means one
                // team lookup and one link lookup per membership.
                membershipBeans.addAll(Collections2.transform(teamServiceOutcome.getReturnedValue().get(teamId), MEMBERSHIP_TO_EXPANDED_BEAN));
            } else {
                membershipBeans.addAll(Collections2.transform(teamServiceOutcome.getReturnedValue().get(teamId), MEMBERSHIP_TO_BEAN));
            }
        }

        return Response.ok(membershipBeans).build();
    }

    /**
     * Shows all memberships (non-paginated) for given user.
     *
     * @param userName username for which memberships will be returned
     * @param from     from date to fetch memberships for given user, date should be in ANSI format (YYYY-MM-DD)
     * @param to       to date to fetch memberships for given user, date should be in ANSI format (YYYY-MM-DD)
     * @return if response is valid Response will be 200 and will contain json with memberships list; otherwise an error Response is returned
     */
    @Path("/{userName}/memberships")
    @GET
    public Response getUserMemberships(@PathParam("userName") final String userName, @QueryParam("from") String from, @QueryParam("to") String to) {
        // Uses the lenient user lookup and hands the raw from and to strings to the service, so
        // date checks are up to the service. The element type is this package's TeamMembership,
        // not the api one used above, and the collection is returned as is.
        final ServiceOutcome<Collection<com.pridedor.team.rest.v2.TeamMembership>> membershipsResult = teamService.getMembershipsForUser(userRepository.getUserByNameEvenWhenUnknown(userName), from, to);
        if (membershipsResult.isValid()) {
            return Response.ok(membershipsResult.getReturnedValue()).build();
        }
        return RestUtil.createErrorResponse(membershipsResult);
    }


    @Path("/{teamId}/assignable")
    @GET
    public Response getAssignableUsersInTeam(@PathParam("teamId") final int teamId, @QueryParam("issueKey") String issueKey) {
        ServiceOutcome<Team> result = teamService.getTeam(teamId);
        if (!result.isValid()) {
            return RestUtil.createErrorResponse(result);
        }

        ServiceOutcome<Issue> issueResult = getIssue(issueKey);
        if (!issueResult.isValid()) {
            return RestUtil.createErrorResponse(issueResult.getErrorCollection(), ErrorCollection.Reason.FORBIDDEN);
        }

        final Collection<TempoUser> assignableUsers = teamManager.getAssignableTempoUsersInTeam(result.getReturnedValue(), issueResult.getReturnedValue());
        // This is a lazy Guava view, so USER_TO_BEAN and its avatar lookup run each time the
        // collection is iterated, such as when the response is serialized.
        final Collection<UserBean> userBeans = Collections2.transform(assignableUsers, USER_TO_BEAN);

        return Response.ok(userBeans).build();
    }

    // Checks that the issue exists, then that the authenticated user has BROWSE_PROJECTS on the
    // issue's project. A denial carries NOT_LOGGED_IN when there is no authenticated user and
    // FORBIDDEN otherwise.
    private ServiceOutcome<Issue> getIssue(String issueKey) {
        final MutableIssue issueObject = issueManager.getIssueObject(issueKey);
        ErrorCollection errorCollection = new SimpleErrorCollection();
        if (issueObject == null) {
            errorCollection.addErrorMessage(i18nResources.getText("issue.service.issue.wasdeleted"), ErrorCollection.Reason.NOT_FOUND);
            return new ServiceOutcomeImpl<>(errorCollection);
        }
        final boolean hasPermission = tempoPermissionManager
                .hasUserProjectPermission(BROWSE_PROJECTS.permissionKey(), JiraProjectUtils.toTempoProject(issueObject.getProjectObject()),
                        authContext.getAuthenticatedUser());
        if (!hasPermission) {
            errorCollection.addErrorMessage(i18nResources.getText("admin.errors.issues.no.permission.to.see"),
                    authContext.getAuthenticatedUser() == null ? NOT_LOGGED_IN : FORBIDDEN);

            return new ServiceOutcomeImpl<>(errorCollection);
        }

        return ServiceOutcomeImpl.ok(issueObject);
    }

    @Path("picker")
    @GET
    public Response getUserResponse(@QueryParam("fieldName") String fieldName, @QueryParam("query") String query, @QueryParam("showAvatar") boolean showAvatar) {
        return Response.ok(getUsers(fieldName, query, showAvatar)).cacheControl(never()).build();
    }

    // Returns an empty wrapper with no footer when the search service says the caller may not run
    // an ajax search. Otherwise a blank query lists recent users from history and any other query
    // lists search hits, both capped at getLimit().
    UserPickerResultsWrapper getUsers(String fieldName, String query, boolean showAvatar) {
        final JiraServiceContext jiraServiceCtx = getContext();
        final UserPickerResultsWrapper results = new UserPickerResultsWrapper();
        final boolean canShowEmailAddresses = userPickerSearchService.canShowEmailAddresses(jiraServiceCtx);
        final int limit = getLimit();
        int count = 0;

        if (userPickerSearchService.canPerformAjaxSearch(jiraServiceCtx)) {
            if (StringUtils.isBlank(query)) {
                // The history branch, taken for a blank query, reads the caller's items of the
                // teamSearch type.
                final List<UserHistoryItem> userHistoryItems = userHistoryManager.getHistory(userHistoryType, getUser());
                for (UserHistoryItem userHistoryItem : userHistoryItems) {
                    TempoUser user = userRepository.getUserByKey(userHistoryItem.getEntityId());
                    if (user != null) {
                        addUser(fieldName, query, showAvatar, results, canShowEmailAddresses, user);
                    }
                    // count goes up for every history item, including keys that no longer resolve
                    // to a user. So with a limit of 20 and 5 stale keys among the first 20 items,
                    // only 15 users are returned.
                    count++;
                    if (count >= limit) { // limit the number of history items looked at
                        break;
                    }
                }
            } else {
                // Search hits are converted to TempoUser so both branches render through the same
                // addUser path.
                List<TempoUser> users = userPickerSearchService.findUsers(jiraServiceCtx, query)
                        .stream()
                        .map(JiraUserUtils::toTempoUser)
                        .collect(Collectors.toList());
                for (TempoUser user : users) {
                    addUser(fieldName, query, showAvatar, results, canShowEmailAddresses, user);
                    count++;
                    // The check runs after the add, so a limit of 0 or less still lets one user
                    // through before the break.
                    if (count >= limit) {
                        break;
                    }
                }
            }

            // The footer uses the same blank-query test as the branch above, so it matches the
            // list that was built.
            String footer = StringUtils.isNotBlank(query)
                    ? i18nResources.getText("tempo-teams.manage.matching.users")
                    : i18nResources.getText("tempo-teams.manage.recently.selected");

            results.setFooter(footer);
        }
        return results;
    }

    // The avatar URL is fetched without a permission check, and only when showAvatar is set;
    // otherwise avatarUrl stays null.
    private void addUser(final String fieldName, final String query, final boolean showAvatar, final UserPickerResultsWrapper results, final boolean canShowEmailAddresses, final TempoUser user) {
        final String html = formatUser(fieldName, user, query, canShowEmailAddresses);
        results.addUser(new UserPickerUser(user.getUsername(), user.getDisplayName(), html, showAvatar ? avatarService.getAvatarUrlNoPermCheck(user) : null));
    }

    // E.g. projectPicker_i_1, projectPicker_img_1, projectPicker_select_1
    private String getElementId(String fieldName, String type, String field) {
        // The leading and trailing spaces let the attribute sit between "<div" and "class" in
        // formatUser; callers pass already-encoded parts.
        return " id=\"" + fieldName + "_" + type + "_" + field + "\" ";
    }

    /**
     * Looks up the defaultBackedString for jira.ajax.autocomplete.limit
     *
     * @return the integer result of that or the default of 20
     */
    private int getLimit() {
        int limit = 20;
        try {
            // Any exception falls back to 20, including a missing property, for which
            // Integer.valueOf receives null and throws NumberFormatException.
            limit = Integer.valueOf(applicationProperties.getDefaultBackedString("jira.ajax.autocomplete.limit"));
        } catch (Exception nfe) {
            log.error("jira.ajax.autocomplete.limit does not exist or is an invalid number in jira-application.properties.", nfe);
        }
        return limit;
    }

    // Display name, username and email are HTML-encoded before the DelimeterInserter, built with
    // "<b>" and "</b>" and the query as its only term, is applied. So markup in user data is
    // escaped and only the inserted tags stay live. The output has the form <div id="field_i_name"
    // class="yad" >Full Name&nbsp;-&nbsp;email&nbsp;(name)</div>.
    private String formatUser(String fieldName, TempoUser user, String query, boolean canShoweEmailAddresses) {
        DelimeterInserter delimeterInserter = new DelimeterInserter("<b>", "</b>");
        final String[] terms = {query};
        final String userFullName = delimeterInserter.insert(TextUtils.htmlEncode(user.getDisplayName()), terms);
        final String userName = delimeterInserter.insert(TextUtils.htmlEncode(user.getUsername()), terms);

        StringBuffer sb = new StringBuffer();
        sb.append("<div ");

        // The id attribute is written only for a non-blank fieldName; both fieldName and username
        // are encoded because they go inside the attribute value.
        if (!StringUtils.isBlank(fieldName)) {
            sb.append(getElementId(TextUtils.htmlEncode(fieldName), "i", TextUtils.htmlEncode(user.getUsername())));
        }

        sb.append("class=\"yad\" ");
        sb.append(">");

        sb.append(userFullName);

        // The email segment is added only when the picker service allows email addresses for this
        // caller.
        if (canShoweEmailAddresses) {
            final String userEmail = delimeterInserter.insert(TextUtils.htmlEncode(user.getEmail()), terms);
            sb.append("&nbsp;-&nbsp;");
            sb.append(userEmail);
        }

        sb.append("&nbsp;(");
        sb.append(userName);
        sb.append(")");
        sb.append("</div>");

        return sb.toString();
    }

    // A fresh service context is built for the authenticated user on every call; it is
    // package-private, like getUsers.
    JiraServiceContext getContext() {
        return new JiraServiceContextImpl(getUser());
    }

    private ApplicationUser getUser() {
        return toApplicationUser(authContext.getAuthenticatedUser());
    }


    @XmlRootElement
    public static class UserPickerResultsWrapper {
        @XmlElement
        private List<UserPickerUser> users;

        @XmlElement
        private String footer;

        private UserPickerResultsWrapper() {
        }

        public UserPickerResultsWrapper(List<UserPickerUser> users, String footer) {
            this.users = users;
            this.footer = footer;
        }

        public void addUser(UserPickerUser user) {
            if (users == null) {
                users = new ArrayList<UserPickerUser>();
            }

            users.add(user);
        }

        public void setFooter(String footer) {
            this.footer = footer;
        }
    }

    @XmlRootElement
    public static class UserPickerUser {
        @XmlElement
        private String name;

        @XmlElement
        private String html;

        @XmlElement
        private String displayName;

        @XmlElement
        private URI avatarUrl;

        private UserPickerUser() {
        }

        public UserPickerUser(String name, String displayName, String html, URI avatarUrl) {
            this.name = name;
            this.displayName = displayName;
            this.html = html;
            this.avatarUrl = avatarUrl;
        }
    }

    // These converters are instance fields, not static, because they capture injected services
    // such as i18nResources.
    private final Function<TeamMembership, TeamMembershipBean> MEMBERSHIP_TO_BEAN = new Function<TeamMembership, TeamMembershipBean>() {
        @Override
        public TeamMembershipBean apply(final TeamMembership teamMembership) {
            return new TeamMembershipBean(teamMembership, i18nResources);
        }
    };

    // For each membership this looks up the team and its links and reads their returned values
    // directly, then nests them in a TeamBean.
    private final Function<TeamMembership, TeamMembershipBean> MEMBERSHIP_TO_EXPANDED_BEAN = new Function<TeamMembership, TeamMembershipBean>() {
        @Override
        public TeamMembershipBean apply(final TeamMembership teamMembership) {
            Team team = teamService.getTeam(teamMembership.getTeamId()).getReturnedValue();
            Collection<TeamLinkBean> teamLinkBeans = Collections2.transform(teamLinkService.getLinks(teamMembership.getTeamId()).getReturnedValue(), TEAM_LINK_TO_BEAN);
            return new TeamMembershipBean(teamMembership, i18nResources, new TeamBean(team, teamLinkBeans));
        }
    };

    // Declared after MEMBERSHIP_TO_EXPANDED_BEAN but only read inside its apply, by which time
    // every field has been set.
    private final Function<TeamLink, TeamLinkBean> TEAM_LINK_TO_BEAN = new Function<TeamLink, TeamLinkBean>() {
        @Override
        public TeamLinkBean apply(final TeamLink teamLink) {
            return new TeamLinkBean(teamLink);
        }
    };

    // Builds the same bean as the single-user endpoint, with the avatar map from
    // teamsAvatarManager.
    private Function<TempoUser, UserBean> USER_TO_BEAN = new Function<TempoUser, UserBean>() {
        @Override
        public UserBean apply(final TempoUser user) {
            return new UserBean(user, teamsAvatarManager.getAvatarMap(user));
        }
    };
}
