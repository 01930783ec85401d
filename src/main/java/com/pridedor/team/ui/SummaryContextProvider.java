/*
 * Builds the template context for a team's summary panel. It starts from the base map, and only
 * when that map holds a request does it add the team's visible links, rendered mission, current
 * and future members, lead, and get-started hints for managers. Links come from TeamLinkService
 * and are filtered by project browse permission. Members come from TeamService and become
 * TeamMemberInfo objects through two function fields that share createTeamMemberInfoBuilder. The
 * team id and selected team read here are the per-thread values that super.getContextMap() has
 * just set, so the base call has to run first.
 */
package com.pridedor.team.ui;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.project.ProjectService;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.plugin.PluginAccessor;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.core.view.api.PluginAccessorUtils;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAvatarService;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.platform.jira.user.JiraUserUtils;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.api.link.TeamLink;
import com.pridedor.team.api.link.TeamLinkService;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.api.member.TeamMembership;
import com.pridedor.team.service.TeamAccessManager;
import com.pridedor.team.service.member.TeamMemberInfo;
import com.pridedor.team.service.member.TeamMemberInfoBuilder;
import com.pridedor.team.service.member.TeamMembershipBuilder;
import com.pridedor.team.service.util.TeamsConstants;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalDate;

public class SummaryContextProvider extends TeamContextProvider {
    /**
     * Passed to the template as maxPeople; the member sets put in the map are not cut to this size
     * here.
     */
    private static final int MAX_PEOPLE_IN_OVERVIEW = 30;
    private final TeamLinkService teamLinkService;
    private final TempoPermissionManager tempoPermissionManager;
    private final ProjectService projectService;
    private final RendererManager rendererManager;
    private final PluginAccessorUtils pluginAccessorUtils;
    private final UserRepository userRepository;
    private final UserAvatarService avatarService;
    /**
     * Assigned only in the constructor, like the final fields, and used to decide
     * hasManageTeamsPermission.
     */
    private TeamAccessManager teamAccessManager;
    private PluginAccessor pluginAccessor;

    public SummaryContextProvider(TeamService teamService, TeamLinkService teamLinkService, JiraAuthenticationContext authenticationContext,
                                  TempoPermissionManager tempoPermissionManager, ProjectService projectService, UserRepository userRepository, UserAvatarService avatarService, TeamAccessManager teamAccessManager, RendererManager rendererManager, PluginAccessorUtils pluginAccessorUtils, PluginAccessor pluginAccessor, I18nResources i18nResources) {
        super(authenticationContext, teamService, i18nResources);
        this.teamLinkService = teamLinkService;
        this.tempoPermissionManager = tempoPermissionManager;
        this.projectService = projectService;
        this.userRepository = userRepository;
        this.avatarService = avatarService;
        this.teamAccessManager = teamAccessManager;
        this.rendererManager = rendererManager;
        this.pluginAccessorUtils = pluginAccessorUtils;
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public Map<String, Object> getContextMap() {
        // Must come before any getTeamId or getSelectedTeam call below, since the base method
        // resets those per-thread values and sets them again from the teamId request parameter.
        Map<String, Object> contextMap = super.getContextMap();

        Collection<TeamMemberInfo> currentMembers = Sets.newHashSet();
        Collection<TeamMemberInfo> futureMembers = Sets.newHashSet();
        Collection<TeamLink> links = Lists.newArrayList();
        TeamMemberInfo lead = null;


        // The base map holds req only when there is a current HTTP request; without one the whole
        // context becomes null instead of a map.
        if (contextMap.containsKey("req")) {
            // Stays true when no team is selected, so in that case the members hint depends only
            // on the permission check.
            boolean membersEmpty = true;
            if (getTeamId() > 0) {
                ServiceOutcome<Collection<TeamLink>> linksResult = teamLinkService.getLinks(getTeamId());
                // An invalid outcome leaves links empty, which reads the same as a team with no
                // links.
                if (linksResult.isValid()) {
                    for (TeamLink teamLink : linksResult.getReturnedValue()) {
                        if (TeamLink.Type.project.equals(teamLink.getScopeType())) {
                            // Add link to only accessible project
                            ProjectService.GetProjectResult projectResult = projectService.getProjectById(getUser(), teamLink.getScope());
                            // A project link is kept only if the project lookup for the current
                            // user reports no errors and the user has browse permission on that
                            // project; links of any other scope type are kept as they are.
                            if (!projectResult.getErrorCollection().hasAnyErrors() && tempoPermissionManager.hasUserProjectPermission(ProjectPermissions.BROWSE_PROJECTS.permissionKey(),
                                    projectResult.getProject(), getUser())) {
                                links.add(teamLink);
                            }
                        } else {
                            links.add(teamLink);
                        }
                    }
                }

                if (getSelectedTeam() != null) {
                    contextMap.put("summaryText", getSelectedTeam().getSummary());
                    // The mission is rendered from wiki markup into HTML, while the summary text
                    // is passed unrendered.
                    contextMap.put("wikiTextHtml", getWikiText(getSelectedTeam().getMission()));

                    // Active users as of today, each mapped through MEMBER_TO_MEMBER_INFO; addAll
                    // walks the lazy transformed view once, so every member's membership lookup
                    // happens here.
                    currentMembers.addAll(Collections2.transform(teamService.getActiveUsers(getTeamId(), true, new LocalDate()).getReturnedValue(), MEMBER_TO_MEMBER_INFO));
                    futureMembers.addAll(Collections2.transform(teamService.getFutureUsers(getTeamId(), new LocalDate()).getReturnedValue(), FUTURE_MEMBER_TO_MEMBER_INFO));
                    // Taken before the lead is added, so a team whose only person is its lead
                    // still counts as having no members.
                    membersEmpty = currentMembers.isEmpty() && futureMembers.isEmpty();
                    if (getSelectedTeam().getTempoLead() != null) {
                        // The lead's info gets no membership, and its lead flag is true because
                        // its user name matches the team lead's.
                        lead = createTeamMemberInfoBuilder(getSelectedTeam().getTempoLead(), TeamMember.Type.USER).build();
                        currentMembers.add(lead);
                    }
                }
            }

            // A team is "new" when it has a blank mission, no members and no links. Each
            // get-started hint below is shown only to managers, and only when the team is not new
            // but its own list is empty. A fully empty team therefore gets neither hint. Without a
            // selected team there is no new team and no manager.
            boolean isNewTeam = getSelectedTeam() != null && StringUtils.isBlank(getSelectedTeam().getMission()) && membersEmpty && links.isEmpty();
            // Runs even when no team is selected, passing a null team to the access check.
            boolean hasManageTeamsPermission = !teamAccessManager.validateManageTeamPermissionForUser(JiraUserUtils.toTempoUser(getUser()), getSelectedTeam()).hasAnyErrors();
            String teamLinksMsgHtml = null;
            String teamMembersMsgHtml = null;

            if (links.isEmpty() && !isNewTeam && hasManageTeamsPermission) {
                // The hint text gets a relative link to the configuration section; for team id 7
                // it is TempoTeam!default.jspa?teamId=7&tab=links&section=configuration.
                teamLinksMsgHtml = i18nResources.getText("tempo-teams.manage.team.getstarted.links.msg", new Object[]{
                        "TempoTeam!default.jspa?teamId=" + getTeamId() + "&tab=links&section=configuration"});
            }
            // Same rule as the links hint, but for members; a team with only a lead qualifies,
            // because membersEmpty ignores the lead.
            if (membersEmpty && !isNewTeam && hasManageTeamsPermission) {
                teamMembersMsgHtml = i18nResources.getText("tempo-teams.manage.team.getstarted.members.msg", new Object[]{
                        "TempoTeam!default.jspa?teamId=" + getTeamId() + "&tab=members&section=configuration"});
            }
            // Transform currentMembers store in a TreeSet in order to respect ordering defined in TeamMemberInfo.
            contextMap.put("currentMembers", Sets.newTreeSet(currentMembers));
            // A TreeSet keeps one element for each group of elements that compare as equal, so
            // members comparing equal collapse to one entry.
            contextMap.put("futureMembers", Sets.newTreeSet(futureMembers));
            contextMap.put("lead", lead);
            contextMap.put("links", links);
            contextMap.put("maxPeople", MAX_PEOPLE_IN_OVERVIEW);
            contextMap.put("isNewTeam", isNewTeam);
            contextMap.put("hasManageTeamsPermission", hasManageTeamsPermission);
            contextMap.put("team", getSelectedTeam());
            contextMap.put("teamLinksMsgHtml", teamLinksMsgHtml);
            contextMap.put("teamMembersMsgHtml", teamMembersMsgHtml);
            boolean isJiraAgileEnabled = pluginAccessorUtils.isJiraAgileEnabled();
            // Null when Jira Agile is disabled, otherwise the version string of its plugin.
            contextMap.put("jiraAgileVersion", getAgileVersion(isJiraAgileEnabled));
        } else {
            contextMap = null;
        }
        return contextMap;
    }

    /**
     * An instance field rather than static, because it reads this provider's userRepository,
     * teamService and selected team. When no active membership is found for the member today, it
     * falls back to the default membership built by getDefaultMembershipForGroupUser.
     */
    private Function<TeamMember, TeamMemberInfo> MEMBER_TO_MEMBER_INFO = new Function<TeamMember, TeamMemberInfo>() {

        @Override
        public TeamMemberInfo apply(TeamMember teamMember) {
            TempoUser activeUser = userRepository.getUserByNameEvenWhenUnknown(teamMember.getMemberName());
            TeamMemberInfoBuilder infoBuilder = createTeamMemberInfoBuilder(activeUser, teamMember.getType());
            ServiceOutcome<TeamMembership> membershipOutcome = teamService.getActiveMembership(teamMember.getId(), new LocalDate());
            if (membershipOutcome.isValid()) {
                infoBuilder.membership(membershipOutcome.getReturnedValue());
            } else {
                infoBuilder.membership(getDefaultMembershipForGroupUser());
            }
            return infoBuilder.build();
        }
    };

    /**
     * Transform a {@code TeamMember} into a {@code TeamMemberInfo}
     */
    private Function<TeamMember, TeamMemberInfo> FUTURE_MEMBER_TO_MEMBER_INFO = new Function<TeamMember, TeamMemberInfo>() {

        @Override
        public TeamMemberInfo apply(TeamMember teamMember) {
            TempoUser futureUser = userRepository.getUserByNameEvenWhenUnknown(teamMember.getMemberName());
            TeamMemberInfoBuilder infoBuilder = createTeamMemberInfoBuilder(futureUser, teamMember.getType());
            // The memberships starting after today are sorted by their natural ordering, and the
            // first one is taken as the closest future membership.
            Set<TeamMembership> membershipsForMember = Sets.newTreeSet();
            ServiceOutcome<Collection<TeamMembership>> membershipOutcome = teamService.getAllTeamMembershipsForMember(teamMember.getId());
            // If the memberships lookup is invalid, no membership is set on the builder.
            if (membershipOutcome.isValid()) {
                membershipsForMember.addAll(Collections2.filter(membershipOutcome.getReturnedValue(),
                        membership -> membership.getFromDate() != null && membership.getFromDate().isAfter(new LocalDate())));
                // When no membership starts after today, getFirst returns null and the builder is
                // given a null membership.
                TeamMembership closestFutureMembership = Iterables.getFirst(membershipsForMember, null);
                infoBuilder.membership(closestFutureMembership);
            }
            return infoBuilder.build();
        }
    };

    /**
     * Returns a {@code TeamMemberInfoBuilder} populated with independent info from a {@code TeamMember}, but doesn't apply
     * membership related info
     */
    private TeamMemberInfoBuilder createTeamMemberInfoBuilder(TempoUser user, TeamMember.Type type) {
        TeamMemberInfoBuilder infoBuilder = new TeamMemberInfoBuilder();
        infoBuilder.name(user.getUsername());
        infoBuilder.user(user);
        URI avatar = avatarService.getAvatarUrlNoPermCheck(user);
        infoBuilder.avatar(avatar);
        // Reached only while a team is selected. The lead flag is set only when the team has a
        // lead, matched by user name, so members of a team without a lead keep the builder's
        // default.
        if (getSelectedTeam().getTempoLead() != null) {
            infoBuilder.lead(user.getUsername().equals(getSelectedTeam().getTempoLead().getUsername()));
        }
        infoBuilder.memberType(type);
        return infoBuilder;
    }

    private TeamMembership getDefaultMembershipForGroupUser() {
        TeamMembershipBuilder membershipBuilder = new TeamMembershipBuilder();
        // Availability comes from TeamsConstants.DEFAULT_AVAILABILITY, the role from the service's
        // default team role, and the id is fixed at 0.
        membershipBuilder.availability(Integer.valueOf(TeamsConstants.DEFAULT_AVAILABILITY));
        membershipBuilder.teamRole(teamService.getDefaultTeamRole().getReturnedValue());
        membershipBuilder.id(0);
        return membershipBuilder.build();
    }

    private String getWikiText(String wikiText) {
        // Looks up the renderer registered as atlassian-wiki-renderer and renders with a null
        // issue render context.
        JiraRendererPlugin wikiRenderer = rendererManager.getRendererForType("atlassian-wiki-renderer");
        return wikiRenderer.render(wikiText, null);
    }

    /**
     * @return null if Jira Agile is not enabled.
     */
    public String getAgileVersion(boolean isJiraAgileEnabled) {
        if (isJiraAgileEnabled) {
            // Reads the version from the plugin registered under key com.pyxis.greenhopper.jira;
            // called only when the caller reports Agile as enabled.
            return pluginAccessor.getPlugin("com.pyxis.greenhopper.jira").getPluginInformation().getVersion();
        } else {
            return null;
        }
    }
}
