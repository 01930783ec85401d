/*
 * Fills the member-detail context from the request's teamId and memberId parameters. The team is
 * looked up first, and only when that lookup is valid is the member's name resolved to an
 * application user. That resolution falls back to a lookup that also accepts unknown users. The
 * member is then fetched again on its own to decide whether a help message applies, and the team,
 * member, user and flag go into the context.
 */
package com.pridedor.team.ui;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.platform.jira.user.JiraUserUtils;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.api.member.TeamMembership;

import java.util.Map;

import org.joda.time.LocalDate;

public class MembersContextProvider extends TeamContextProvider {
	private final UserRepository userRepository;

	public MembersContextProvider(TeamService teamService, UserRepository userRepository,
			JiraAuthenticationContext authenticationContext, I18nResources i18nResources) {
		super(authenticationContext, teamService, i18nResources);
		this.userRepository = userRepository;
	}

	@Override
	public Map<String, Object> getContextMap(final JiraHelper jiraHelper) {
		Map<String, Object> ctx = super.getContextMap(jiraHelper);
		// teamId must be present and numeric, or Integer.valueOf throws NumberFormatException;
		// memberId below falls back to 0 instead.
		final Integer teamId = Integer.valueOf(jiraHelper.getRequest().getParameter("teamId"));
		int memberId = 0;
		try {
			memberId = Integer.valueOf(jiraHelper.getRequest().getParameter("memberId"));
		} catch (NumberFormatException e) {
			// memberId stays 0 when absent or not a number
		}
		Team selectedTeam = null;
		ApplicationUser memberUser = null;
		ServiceOutcome<Team> teamOutcome = teamService.getTeam(teamId);
		if (teamOutcome.isValid()) {
			selectedTeam = teamOutcome.getReturnedValue();
			ServiceOutcome<TeamMember> teamMemberOutcome = teamService.getTeamMember(memberId);

			if (teamMemberOutcome.isValid()) {
				String memberName = teamMemberOutcome.getReturnedValue().getMemberName();

				memberUser = JiraUserUtils.toApplicationUser(userRepository.getUserByName(memberName));
				if (memberUser == null) {
					memberUser = JiraUserUtils
							.toApplicationUser(userRepository.getUserByNameEvenWhenUnknown(memberName));
				}

			}

		}

		boolean showHelpMsg = false;

		// This lookup runs whether or not the team was found. showHelpMsg is true only when the
		// member has no membership active today and belongs to at least one group. Example: no
		// active membership with one group gives true, and an active membership gives false.
		ServiceOutcome<TeamMember> teamMember = teamService.getTeamMember(memberId);
		if (teamMember.isValid()) {
			ServiceOutcome<TeamMembership> activeMembershipOutcome = teamService.getActiveMembership(memberId, new LocalDate());
			showHelpMsg = !activeMembershipOutcome.isValid() && teamMember.getReturnedValue().getGroupNames().size() > 0;
		}

		ctx.put("team", selectedTeam);
		ctx.put("member", teamMember.getReturnedValue());
		ctx.put("user", memberUser);
		ctx.put("showHelpMsg", showHelpMsg);
		return ctx;
	}
}
