/*
 * Holds a set of team memberships and answers questions about them: which users and teams appear,
 * whether a user was a member during a date range, and which member periods they cover. Filtering
 * never changes the current instance; each filter returns a new instance backed by a set of the
 * memberships that pass. The constructors store or copy the given memberships, and every query
 * streams over that one collection.
 */
package com.pridedor.pgp.services;

import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.team.api.member.MemberPeriod;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import static com.google.common.collect.Lists.newArrayList;
import static java.util.stream.Collectors.toSet;

public class TeamMemberships
{
    /**
     * Shared empty instance backed by a mutable list, so anything added through getMemberships
     * would show up for every user of none.
     */
    public static final TeamMemberships none = new TeamMemberships(newArrayList());

    private final Collection<TeamMembership> teamMemberships;

    /**
     * Keeps the caller's collection as it is without copying it, so later changes to that
     * collection show through this instance.
     */
    public TeamMemberships(final Collection<TeamMembership> teamMemberships)
    {
        this.teamMemberships = teamMemberships;
    }

    public TeamMemberships(final TeamMembership... teamMemberships)
    {
        this.teamMemberships = newArrayList(teamMemberships);
    }

    public boolean hasNone()
    {
        return teamMemberships.isEmpty();
    }

    /**
     * Returns distinct user keys, because memberships for the same user in several teams or
     * periods collapse in the set.
     */
    public Collection<String> getMemberKeys()
    {
        return teamMemberships.stream()
            .map(m -> m.getUserkey())
            .collect(toSet());
    }

    public Collection<Integer> getTeamIds()
    {
        return teamMemberships.stream()
            .map(m -> m.getTeamId())
            .collect(toSet());
    }

    /**
     * True if any one membership of that user overlaps the range; with no memberships for the user
     * the result is false.
     */
    public boolean wasUserMemberDuring(String userKey, LocalDateRange dateRange)
    {
        return membershipsFor(userKey).anyMatch(m -> m.intersects(dateRange));
    }

    public TeamMemberships filterByDateRange(LocalDateRange dateRange)
    {
        return filter(m -> m.intersects(dateRange));
    }

    /**
     * The team id is cast to long before lookup because the set holds Long values, and a boxed
     * Integer 7 would never equal Long 7L in contains.
     */
    public TeamMemberships filterByTeams(Set<Long> teamIds)
    {
        return filter(m -> teamIds.contains((long) m.getTeamId()));
    }

    /**
     * Collecting to a set drops memberships that are equal to each other, so the result can be
     * smaller than a plain count of matches.
     */
    private TeamMemberships filter(Predicate<TeamMembership> predicate)
    {
        return new TeamMemberships(teamMemberships.stream().filter(predicate).collect(toSet()));
    }

    /**
     * Returns the wrapped collection itself, not a copy.
     */
    public Collection<TeamMembership> getMemberships()
    {
        return teamMemberships;
    }

    private Stream<TeamMembership> membershipsFor(String userKey)
    {
        return teamMemberships.stream()
            .filter(m -> m.isForUser(userKey));
    }

    public Set<MemberPeriod> getMemberPeriods() {
        return teamMemberships.stream()
                .map(TeamMembership::getMemberPeriod)
                .collect(toSet());
    }

    /**
     * Equality delegates to the wrapped collections' own equals, so two instances match only when
     * their collections do under those collections' rules.
     */
    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final TeamMemberships that = (TeamMemberships) o;

        return new EqualsBuilder()
                .append(teamMemberships, that.teamMemberships)
                .isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder(17, 37)
                .append(teamMemberships)
                .toHashCode();
    }
}
