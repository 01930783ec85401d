/*
 * Turns team members and their dated memberships into the v2 REST beans. For each user member,
 * transformTeamMemberToBean picks one membership to show: the one active today, or else a future
 * or past one found through getFutureOrPastMemberships and ordered by sortMembershipsByDate.
 * MEMBERSHIP_TO_BEAN then labels that membership active, future or past against today's date.
 * Group entries, and members who come in through a group, get their beans without any stored
 * membership lookup. The helper holds only its injected services, and every date test uses the
 * server's date at the moment of the call.
 */
package com.pridedor.team.rest.util;

import com.atlassian.jira.bc.ServiceOutcome;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.api.TeamService;
import com.pridedor.team.api.member.TeamMember;
import com.pridedor.team.api.member.TeamMembership;
import com.pridedor.team.api.role.TeamRole;
import com.pridedor.team.rest.v2.MemberBean;
import com.pridedor.team.rest.v2.TeamMemberBean;
import com.pridedor.team.rest.v2.TeamMembershipBean;
import com.pridedor.team.rest.v2.TeamRoleBean;
import com.pridedor.team.service.TeamsAvatarManager;
import com.pridedor.team.service.util.TeamsConstants;
import com.pridedor.team.service.util.TempoTeamsDateUtil;
import com.pridedor.team.service.util.TempoTeamsGroupManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TempoTeamsRestHelper
{
    private final TeamService teamService;
    private final TempoTeamsGroupManager tempoTeamsGroupManager;
    private final TeamsAvatarManager teamsAvatarManager;
    private final UserRepository userRepository;
    private final I18nResources i18nResources;


    @Autowired
    public TempoTeamsRestHelper(
            final TeamService teamService,
            final TempoTeamsGroupManager tempoTeamsGroupManager, final TeamsAvatarManager teamsAvatarManager, final UserRepository userRepository,
            final I18nResources i18nResources
    )
    {
        this.teamService = teamService;
        this.tempoTeamsGroupManager = tempoTeamsGroupManager;
        this.teamsAvatarManager = teamsAvatarManager;
        this.userRepository = userRepository;
        this.i18nResources = i18nResources;
    }

    /**
     * Splits memberships by today's date into a map with at most two keys: "future" for those
     * starting after today, and "past" for all the rest, including ones with no start date and
     * ones still running. Each list is ordered by sortMembershipsByDate. Both a null collection
     * and an empty one give an empty map.
     */
    public static Map<String, List<TeamMembership>> getFutureOrPastMemberships(Collection<TeamMembership> memberships, final boolean returnIfContainsFutureMembership)
    {
        final LocalDate today = LocalDate.now();
        final Map<String, List<TeamMembership>> membershipMap = Maps.newHashMap();
        if (memberships != null)
        {
            final List<TeamMembership> futureMemberships = Lists.newArrayList(Collections2.filter(memberships, new Predicate<TeamMembership>()
            {
                @Override
                public boolean apply(final TeamMembership ts)
                {
                    // A null start date never counts as future, and neither does a membership
                    // starting today, since isBefore is strict.
                    return ts.getFromDate() != null && today.isBefore(ts.getFromDate());
                }
            }));

            if (!futureMemberships.isEmpty())
            {
                sortMembershipsByDate(futureMemberships);
                membershipMap.put("future", futureMemberships);

                // With the flag set and at least one future membership, the map holds only
                // "future" and the passed collection is left untouched.
                if (returnIfContainsFutureMembership)
                {
                    return membershipMap;
                }
            }

            // Removes the future entries from the caller's own collection, matching by equals, so
            // the caller sees that collection shrink.
            memberships.removeAll(futureMemberships);
            if (!memberships.isEmpty())
            {
                final ArrayList<TeamMembership> membershipsList = Lists.newArrayList(memberships);
                sortMembershipsByDate(membershipsList);
                membershipMap.put("past", membershipsList);
            }
        }
        return membershipMap;
    }

    /**
     * Sorts in place: memberships without a start date come last, open-ended ones first, and
     * within each of these the later start date comes first.
     */
    public static void sortMembershipsByDate(final List<TeamMembership> memberships)
    {
        // Example: open-ended A starting in the third month, closed B over the first two months,
        // closed C over the fourth and fifth months, and D with no start sort as A, C, B, D.
        Collections.sort(memberships, new Comparator<TeamMembership>()
        {
            @Override
            public int compare(final TeamMembership tm1, final TeamMembership tm2)
            {
                if (tm1.getFromDate() == null)
                {
                    return tm2.getFromDate() == null ? 0 : 1;
                }
                else if (tm1.getToDate() == null)
                {
                    return tm2.getFromDate() == null ? -1 : tm2.getToDate() == null ? tm2.getFromDate().compareTo(tm1.getFromDate()) : -2;
                }
                else if (tm2.getFromDate() == null)
                {
                    return -1;
                }
                else if (tm2.getToDate() == null)
                {
                    return 2;
                }
                else
                {
                    return tm2.getFromDate().compareTo(tm1.getFromDate());
                }
            }
        });
    }

    /**
     * Fetches the default team role once and reuses it for every member, while the one-argument
     * overload fetches it on each call; the output keeps the input's iteration order.
     */
    public List<TeamMemberBean> transformTeamMembersToBean(final Collection<TeamMember> members)
    {
        List<TeamMemberBean> teamMembers = Lists.newArrayList();
        TeamRole defaultTeamRole = teamService.getDefaultTeamRole().getReturnedValue();
        for (TeamMember teamMember : members)
        {
            TeamMemberBean teamMemberBean = transformTeamMemberToBean(teamMember, defaultTeamRole);
            teamMembers.add(teamMemberBean);
        }
        return teamMembers;
    }

    public TeamMemberBean transformTeamMemberToBean(TeamMember member)
    {
        return transformTeamMemberToBean(member, teamService.getDefaultTeamRole().getReturnedValue());
    }

    public TeamMemberBean transformTeamMemberToBean(TeamMember member, TeamRole defaultTeamRole)
    {
        TeamMemberBean memberBean = new TeamMemberBean();
        memberBean.setId(member.getId());
        // Group entries carry no user or membership; the bean gets the group's data, the avatar
        // map for no user, and a localized message when the group cannot be found.
        if (TeamMember.Type.GROUP.equals(member.getType()))
        {
            TempoGroup group = tempoTeamsGroupManager.getTempoGroup(member.getMemberName());
            MemberBean newMemberBean = new MemberBean(group, member, teamsAvatarManager.getAvatarMap((TempoUser) null));
            if (group == null)
            {
                newMemberBean.setMessage(i18nResources.getText("tempo-teams.roles.error.group.deleted"));
            }
            memberBean.setMember(newMemberBean);

            return memberBean;
        }
        final TempoUser user = userRepository.getUserByNameEvenWhenUnknown(member.getMemberName());
        memberBean.setMember(new MemberBean(user, member, teamsAvatarManager.getAvatarMap(user)));
        // Members who come in through a group have no stored membership, so one is built here with
        // the default role, the default availability, this team, status active, and deactivation
        // hidden.
        if (TeamMember.Type.GROUP_USER.equals(member.getType()))
        {
            TeamMembershipBean membershipBean = new TeamMembershipBean();
            membershipBean.setRole(new TeamRoleBean(defaultTeamRole));
            membershipBean.setAvailability(TeamsConstants.DEFAULT_AVAILABILITY);
            membershipBean.setTeamId(member.getTeamId());
            membershipBean.setStatus("active");
            memberBean.setMembership(membershipBean);
            memberBean.setGroupsForUser(member.getGroupNames());
            memberBean.setShowDeactivate(false);
            return memberBean;
        }

        TeamMembership displayedMembership = null;
        // Prefers the membership active today, and falls back to the member's full history only
        // when that outcome is not valid.
        final ServiceOutcome<TeamMembership> activeMembershipOutcome = teamService.getActiveMembership(member.getId(), LocalDate.now());
        if (activeMembershipOutcome.isValid())
        {
            displayedMembership = activeMembershipOutcome.getReturnedValue();
        }
        else
        {
            Collection<TeamMembership> allMemberships = teamService.getAllTeamMembershipsForMember(member.getId()).getReturnedValue();
            // Passing true makes the map hold only the future memberships whenever any exist, so
            // past ones are considered only when none lie ahead.
            final Map<String, List<TeamMembership>> membershipMap = getFutureOrPastMemberships(allMemberships, true);
            if (membershipMap.containsKey("future"))
            {
                // The future list puts open-ended memberships before closed ones and later starts
                // first, so its last element is the closed membership starting soonest; if every
                // future membership is open-ended, it is the open-ended one starting soonest.
                displayedMembership = Iterables.getLast(membershipMap.get("future"));
            }
            else if (membershipMap.containsKey("past"))
            {
                // The first past entry is the open-ended membership with the latest start if one
                // exists, otherwise the closed one with the latest start; entries without a start
                // come last.
                displayedMembership = membershipMap.get("past").iterator().next();
            }
        }
        if (displayedMembership != null)
        {
            // A member who also belongs through a group but has no active membership of their own
            // is still shown as active, with deactivation hidden, whatever the dates of the
            // displayed membership.
            if (member.getGroupNames().size() > 0 && !activeMembershipOutcome.isValid())
            {
                TeamMembershipBean bean = new TeamMembershipBean(displayedMembership, i18nResources);
                bean.setStatus("active");
                memberBean.setMembership(bean);
                memberBean.setShowDeactivate(false);
            }
            else
            {
                TeamMembershipBean bean = MEMBERSHIP_TO_BEAN.apply(displayedMembership);
                memberBean.setMembership(bean);
                memberBean.setShowDeactivate("active".equals(bean.getStatus()));
            }
        }

        return memberBean;
    }

    /**
     * Goes through the one-argument overload, so each member it is applied to costs one
     * default-role lookup.
     */
    public final Function<TeamMember, TeamMemberBean> MEMBER_TO_BEAN = new Function<TeamMember, TeamMemberBean>()
    {
        public TeamMemberBean apply(TeamMember teamMember)
        {
            return TempoTeamsRestHelper.this.transformTeamMemberToBean(teamMember);
        }
    };

    /**
     * A membership is active when it starts on or before today and its end is missing or after
     * today, future when it starts after today, and past when it ends on or before today. For
     * example, one that began earlier and ends today is past, while one that ends tomorrow is
     * active.
     */
    public final Function<TeamMembership, TeamMembershipBean> MEMBERSHIP_TO_BEAN = new Function<TeamMembership, TeamMembershipBean>()
    {
        public TeamMembershipBean apply(TeamMembership from)
        {
            LocalDate today = LocalDate.now();
            TeamMembershipBean bean = new TeamMembershipBean(from, i18nResources);

            // With no start date the dates decide nothing, so the status depends on whether the
            // service names this very membership as today's active one.
            if (from.getFromDate() == null)
            {
                TeamMembership activeMembership = teamService.getActiveMembership(bean.getTeamMemberId(), today).getReturnedValue();
                if (activeMembership != null && activeMembership.getId() == bean.getId())
                {
                    bean.setStatus("active");
                }
                else
                {
                    bean.setStatus("past");
                }
            }
            else if ((TempoTeamsDateUtil.isBeforeOrEqual(from.getFromDate(), today)) && (from.getToDate() == null || from.getToDate().isAfter(today)))
            {
                bean.setStatus("active");
            }
            else if (from.getFromDate().isAfter(today))
            {
                bean.setStatus("future");
            }
            else if (from.getToDate() != null && TempoTeamsDateUtil.isBeforeOrEqual(from.getToDate(), today))
            {
                bean.setStatus("past");
            }

            return bean;
        }
    };
}
