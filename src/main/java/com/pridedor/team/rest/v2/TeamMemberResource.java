/*
 * Exposes team-member and membership operations as JSON REST endpoints under "teammember". Each
 * endpoint delegates to TeamService and turns an invalid outcome into an error response, with a
 * fixed reason for each endpoint. Memberships become beans through the helper's MEMBERSHIP_TO_BEAN
 * function. The largest endpoint first validates a date period, then walks the team's members in
 * that period. It pairs each member with their memberships, with conflicting memberships in other
 * teams and with a holiday/workload scheme id pair. It then computes one day-schedule list per
 * distinct scheme pair, so members that share schemes share one schedule.
 */
package com.pridedor.team.rest.v2;

import com.atlassian.annotations.PublicApi;
import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.core.holiday.api.HolidayScheme;
import com.pridedor.core.holiday.api.HolidayService;
import com.pridedor.core.userschedule.api.DaySchedule;
import com.pridedor.core.userschedule.api.UserScheduleManager;
import com.pridedor.core.view.api.DateUtils;
import com.pridedor.core.workload.api.WorkloadScheme;
import com.pridedor.core.workload.api.WorkloadService;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.service.RestUtil;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAvatarService;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.rest.util.TempoTeamsRestHelper;

import java.net.URI;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.beans.factory.annotation.Autowired;

@Path("teammember")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
@PublicApi
public class TeamMemberResource {

	private final UserAvatarService avatarService;
	private final HolidayService holidayService;
	private final TeamService teamService;
	private final TempoTeamsRestHelper tempoTeamsRestHelper;
	private final UserRepository userRepository;
	private final UserScheduleManager userScheduleManager;
	private final WorkloadService workloadService;
	private final I18nResources i18nResources;

	// Spring injects every collaborator; the resource holds no mutable state of its own beyond
	// these final references.
	@Autowired
	public TeamMemberResource(UserAvatarService avatarService, HolidayService holidayService, TeamService teamService,
	        TempoTeamsRestHelper tempoTeamsRestHelper, UserRepository userRepository, UserScheduleManager userScheduleManager,
	        WorkloadService workloadService, I18nResources i18nResources) {
		this.avatarService = avatarService;
		this.holidayService = holidayService;
		this.teamService = teamService;
		this.tempoTeamsRestHelper = tempoTeamsRestHelper;
		this.userRepository = userRepository;
		this.userScheduleManager = userScheduleManager;
		this.workloadService = workloadService;
		this.i18nResources = i18nResources;
	}

	@DELETE
	@Path("/member/{memberId}")
	public Response deleteMember(@PathParam("memberId") int memberId) {
		// A failed delete is reported with reason FORBIDDEN, as is a failed deactivation below,
		// while the read endpoints and the membership delete use NOT_FOUND.
		ServiceResult deleteResult = teamService.deleteMember(memberId);
		if (!deleteResult.isValid()) {
			return RestUtil.createErrorResponse(deleteResult.getErrorCollection(), ErrorCollection.Reason.FORBIDDEN);
		}
		return Response.ok().build();
	}

	@PUT
	@Path("/{memberId}/deactivate")
	public Response deactivateMember(@PathParam("memberId") int memberId) {
		ServiceOutcome<com.pridedor.team.api.member.TeamMembership> membershipOutcome = teamService.deactivateMember(memberId);
		if (!membershipOutcome.isValid()) {
			return RestUtil.createErrorResponse(membershipOutcome.getErrorCollection(), ErrorCollection.Reason.FORBIDDEN);
		}

		// The response body is the deactivated membership converted to a bean, not an empty OK.
		return Response.ok(tempoTeamsRestHelper.MEMBERSHIP_TO_BEAN.apply(membershipOutcome.getReturnedValue())).build();
	}

	@GET
	@Path("/member/{memberId}/membership")
	public Response getMembershipsForMember(@PathParam("memberId") int memberId) {
		ServiceOutcome<Collection<com.pridedor.team.api.member.TeamMembership>> membershipOutcome = teamService
		        .getAllTeamMembershipsForMember(memberId);
		if (!membershipOutcome.isValid()) {
			return RestUtil.createErrorResponse(membershipOutcome.getErrorCollection(), ErrorCollection.Reason.NOT_FOUND);
		}

		// Copied into a modifiable list because the helper's sort works on the list passed in; the
		// sorted copy is then mapped to beans lazily by Collections2.transform.
		List<com.pridedor.team.api.member.TeamMembership> memberships = Lists.newArrayList(membershipOutcome.getReturnedValue());
		TempoTeamsRestHelper.sortMembershipsByDate(memberships);
		return Response.ok(Collections2.transform(memberships, tempoTeamsRestHelper.MEMBERSHIP_TO_BEAN)).build();
	}

	@GET
	@Path("/membership/{membershipId}")
	public Response getMembershipForMember(@PathParam("membershipId") int membershipId) {
		ServiceOutcome<com.pridedor.team.api.member.TeamMembership> teamMembershipServiceOutcome = teamService
		        .getTeamMembership(membershipId);
		if (!teamMembershipServiceOutcome.isValid()) {
			return RestUtil.createErrorResponse(teamMembershipServiceOutcome.getErrorCollection(),
			        ErrorCollection.Reason.NOT_FOUND);
		}
		TeamMembershipBean membershipBean = tempoTeamsRestHelper.MEMBERSHIP_TO_BEAN.apply(teamMembershipServiceOutcome
		        .getReturnedValue());
		return Response.ok(membershipBean).build();
	}

	@DELETE
	@Path("/membership/{membershipId}")
	public Response deleteMembershipForMember(@PathParam("membershipId") int membershipId) {
		ServiceResult result = teamService.deleteTeamMembership(membershipId);
		if (!result.isValid()) {
			return RestUtil.createErrorResponse(result.getErrorCollection(), ErrorCollection.Reason.NOT_FOUND);
		}
		return Response.ok().build();
	}

	// Both query dates are parsed by DateUtils.stringToLocalDate, and the range is built so that
	// "from" and "to" are both included days.
	@GET
	@Path("team/{teamId}/members")
	public Response getMembersAndDaySchedulesForTeam(@PathParam("teamId") int teamId, @Nonnull @QueryParam("from") String from,
	        @Nonnull @QueryParam("to") String to) {
		ErrorCollection errors = new SimpleErrorCollection();

		// A blank date only records an error here and parsing still runs, so a blank value that
		// also fails to parse returns both errors; otherwise the hasAnyErrors check below returns
		// it.
		if (StringUtils.isBlank(from) || StringUtils.isBlank(to)) {
			errors.addError("dates", i18nResources.getText("tempo-teams.error.dates.invalid"),
			        ErrorCollection.Reason.VALIDATION_FAILED);
		}

		// Stays null only when parsing throws, and that path returns before the range is ever
		// used.
		LocalDateRange dateRange = null;
		try {
			dateRange = LocalDateRange.withEndInclusive(DateUtils.stringToLocalDate(from), DateUtils.stringToLocalDate(to));
			// A range whose duration DateUtils rejects gets the same "dates" error as a blank
			// date.
			if (!DateUtils.isDurationValid(dateRange)) {
				errors.addError("dates", i18nResources.getText("tempo-teams.error.dates.invalid"),
				        ErrorCollection.Reason.VALIDATION_FAILED);
			}
		} catch (ParseException e) {
			errors.addError("dateFormat", i18nResources.getText("tempo-teams.error.dateformat.ansi"),
			        ErrorCollection.Reason.VALIDATION_FAILED);
			// Returns at once, since no later step can run without a parsed range.
			return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.VALIDATION_FAILED);
		}

		if (errors.hasAnyErrors()) {
			return RestUtil.createErrorResponse(errors, ErrorCollection.Reason.VALIDATION_FAILED);
		}

		ServiceOutcome<Set<TeamMember>> teamMembersOutcome = teamService.getAllTeamMembersInPeriod(teamId, dateRange, true);
		if (!teamMembersOutcome.isValid()) {
			return RestUtil.createErrorResponse(teamMembersOutcome.getErrorCollection(),
			        ErrorCollection.Reason.VALIDATION_FAILED);
		}

		// Collects distinct scheme id pairs across all members; being a Set, each pair's schedule
		// is computed once however many members share it.
		Set<Pair<Integer, Integer>> holidayAndWorkloadSchemeIdPairs = Sets.newHashSet();
		List<UserWithMembershipInfoBean> userWithMembershipInfoBeans = Lists.newArrayList();

		// Default holiday and workload schemes, used for inactive users
		Pair<Integer, Integer> defaultSchemeIdPair = findDefaultSchemeIdPair();

		// The default pair is added even when every member is active, so its schedule appears in
		// the response whenever both default schemes resolve.
		if (defaultSchemeIdPair != null) {
			holidayAndWorkloadSchemeIdPairs.add(defaultSchemeIdPair);
		}

		for (TeamMember teamMember : teamMembersOutcome.getReturnedValue()) {
			TempoUser user = userRepository.getUserByNameEvenWhenUnknown(teamMember.getMemberName());
			// Fetches the user's memberships in all teams for the period, keyed by team id,
			// passing start-inclusive and end-exclusive bounds; a failure for any one member
			// aborts the whole response.
			ServiceOutcome<Map<Integer, Collection<com.pridedor.team.api.member.TeamMembership>>> membershipsOutcome = teamService
			        .getMembershipsForUserInPeriod(user, dateRange.getStartInclusive(), dateRange.getEndExclusive());
			if (!membershipsOutcome.isValid())
				return RestUtil.createErrorResponse(membershipsOutcome.getErrorCollection(),
				        ErrorCollection.Reason.VALIDATION_FAILED);

			Collection<com.pridedor.team.api.member.TeamMembership> teamMemberships = membershipsOutcome.getReturnedValue()
			        .get(teamId);
			// Members with no membership in this team during the period are left out of the
			// response.
			if (teamMemberships == null)
				continue;

			List<TeamMembershipBean> conflictingMemberships = Lists.newArrayList();
			for (Map.Entry<Integer, Collection<com.pridedor.team.api.member.TeamMembership>> entry : membershipsOutcome
			        .getReturnedValue().entrySet()) {
				// Every other team's memberships are checked against this team's, and conflicts
				// from all of them are gathered; the Integer key is unboxed here, so the
				// comparison is by value.
				if (entry.getKey() != teamId)
					conflictingMemberships.addAll(getConflictingMemberships(teamMemberships, entry.getValue()));
			}

			// The beans pass through a HashSet before becoming the member's list, so their order
			// in that list follows set iteration, not membership order.
			Set<TeamMembershipBean> membershipBeans = Sets.newHashSet();
			membershipBeans.addAll(Collections2.transform(teamMemberships, tempoTeamsRestHelper.MEMBERSHIP_TO_BEAN));

			Pair<Integer, Integer> holidayAndWorkloadSchemeIdPair = null;
			// Active users get their own schemes, added to the shared set; inactive users fall
			// back to the default pair, which is already in the set.
			if (user.isActive()) {
				holidayAndWorkloadSchemeIdPair = getHolidayAndWorkloadSchemeIdPair(user);

				if (holidayAndWorkloadSchemeIdPair != null)
					holidayAndWorkloadSchemeIdPairs.add(holidayAndWorkloadSchemeIdPair);
			} else {
				holidayAndWorkloadSchemeIdPair = defaultSchemeIdPair;
			}

			// A member whose schemes cannot be resolved, or an inactive member when no default
			// pair exists, is omitted rather than failing the request.
			if (holidayAndWorkloadSchemeIdPair == null)
				continue;

			// Each member bean carries both scheme ids, which together name the daySchedules entry
			// that applies to that member.
			UserWithMembershipInfoBean userWithMembershipInfoBean = new UserWithMembershipInfoBean(user,
			        createAvatarMap(user), Lists.newArrayList(membershipBeans), holidayAndWorkloadSchemeIdPair.getLeft(),
			        holidayAndWorkloadSchemeIdPair.getRight(), i18nResources.getLocale(), conflictingMemberships);
			userWithMembershipInfoBeans.add(userWithMembershipInfoBean);
		}

		// The order comes from UserWithMembershipInfoBean's natural ordering.
		Collections.sort(userWithMembershipInfoBeans);

		Map<String, List<DaySchedule>> dayScheduleMap = Maps.newHashMap();
		for (Pair<Integer, Integer> holidayAndWorkloadSchemeIdPair : holidayAndWorkloadSchemeIdPairs) {
			int holidaySchemeId = holidayAndWorkloadSchemeIdPair.getLeft();
			int workloadSchemeId = holidayAndWorkloadSchemeIdPair.getRight();
			// The key is "holidayId:workloadId"; for example, holiday scheme 3 with workload
			// scheme 5 gives "3:5", and every schedule covers the whole requested range.
			dayScheduleMap.put(holidaySchemeId + ":" + workloadSchemeId,
			        userScheduleManager.getScheduleForSchemes(holidaySchemeId, workloadSchemeId, dateRange));
		}

		return Response.ok(new TeamMembersAndDaysBean(Lists.newArrayList(userWithMembershipInfoBeans), dayScheduleMap)).build();
	}

	// The unqualified TeamMembership here is this package's REST class, and the raw from/to
	// strings reach the service unparsed; errors go through RestUtil's outcome-based response with
	// no fixed reason.
	@Path("/{userName}/memberships")
	@GET
	public Response getUserMemberships(@PathParam("userName") String userName,
	        @QueryParam("from") final String dateStartANSI, @QueryParam("to") final String dateEndANSI) {
		ServiceOutcome<Collection<TeamMembership>> membershipsResult = teamService.getMembershipsForUser(
		        userRepository.getUserByNameEvenWhenUnknown(userName), dateStartANSI, dateEndANSI);
		if (membershipsResult.isValid()) {
			return Response.ok(membershipsResult.getReturnedValue()).build();
		} else
			return RestUtil.createErrorResponse(membershipsResult);
	}

	// Returns a lazy view, so the conflicts are mapped to beans only when the result is read, here
	// when addAll copies them.
	private Collection<TeamMembershipBean> getConflictingMemberships(
	        Collection<com.pridedor.team.api.member.TeamMembership> teamMemberships,
	        Collection<com.pridedor.team.api.member.TeamMembership> otherMemberships) {
		Collection<com.pridedor.team.api.member.TeamMembership> conflictingMemberships = teamService
		        .getConflictingMemberships(teamMemberships, otherMemberships);
		return Collections2.transform(conflictingMemberships, tempoTeamsRestHelper.MEMBERSHIP_TO_BEAN);
	}

	// Returns null when either scheme cannot be resolved, meaning an invalid holiday outcome or a
	// null workload scheme; otherwise the holiday scheme id is on the left and the workload scheme
	// id on the right.
	private Pair<Integer, Integer> getHolidayAndWorkloadSchemeIdPair(TempoUser user) {
		ServiceOutcome<HolidayScheme> holidaySchemeOutcome = holidayService.getUserScheme(user);
		if (!holidaySchemeOutcome.isValid()) {
			return null;
		}
		WorkloadScheme workloadScheme = workloadService.getUserScheme(user);
		if (workloadScheme == null) {
			return null;
		}
		return Pair.of(holidaySchemeOutcome.getReturnedValue().getId(), workloadScheme.getId());
	}

	// Resolves the default schemes the same way a user's are resolved; it is called once per
	// team-members request.
	private Pair<Integer, Integer> findDefaultSchemeIdPair() {
		ServiceOutcome<HolidayScheme> holidaySchemeOutcome = holidayService.getDefaultScheme();
		if (!holidaySchemeOutcome.isValid()) {
			return null;
		}
		WorkloadScheme workloadScheme = workloadService.getDefaultScheme();
		if (workloadScheme == null) {
			return null;
		}
		return Pair.of(holidaySchemeOutcome.getReturnedValue().getId(), workloadScheme.getId());
	}

	private Map<String, URI> createAvatarMap(TempoUser user) {
		return avatarService.getAvatarURLs(user);
	}
}
