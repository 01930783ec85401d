/*
 * Pairs a member key with a date range and a flag telling whether the key names a group or a user.
 * expandGroup turns a group period into one user period per member of that group, and each copies
 * the group's range. Range queries delegate to LocalDateRange, and equality covers the key, the
 * range and the flag.
 */
package com.pridedor.team.api.member;

import com.google.common.collect.Lists;
import com.pridedor.core.datetime.range.LocalDateRange;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.team.service.util.TempoTeamsGroupManager;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.joda.time.LocalDate;

public class MemberPeriod
{

    private final String memberKey;

    private final LocalDateRange dateRange;

    /**
     * When true, memberKey is a group name that expandGroup resolves through
     * TempoTeamsGroupManager, not a user key.
     */
    private final boolean isGroupKey;

    public MemberPeriod( String memberKey, LocalDate dateFrom, LocalDate dateTo )
    {
        this( memberKey, dateFrom, dateTo, false );
    }

    /**
     * dateTo is passed to withEndInclusive, so it counts as the last day of the period.
     */
    public MemberPeriod( String memberKey, LocalDate dateFrom, LocalDate dateTo, boolean isGroupKey )
    {
        this( memberKey, LocalDateRange.withEndInclusive( dateFrom, dateTo ), isGroupKey );
    }

    public MemberPeriod( String memberKey, LocalDateRange dateRange )
    {
        this( memberKey, dateRange, false );
    }

    public MemberPeriod( String memberKey, LocalDateRange dateRange, boolean isGroupKey )
    {
        this.memberKey = memberKey;
        this.dateRange = dateRange;
        this.isGroupKey = isGroupKey;
    }

    public String getMemberKey()
    {
        return memberKey;
    }

    public LocalDateRange getDateRange()
    {
        return dateRange;
    }

    public boolean isGroupKey()
    {
        return isGroupKey;
    }

    public boolean isBounded()
    {
        return dateRange.isBounded();
    }

    /**
     * Returns false for any group period even if the key text matches, so a group named like a
     * user is never taken for that user.
     */
    public boolean isForUser( String userKey )
    {
        return ! isGroupKey && memberKey.equals( userKey );
    }

    public boolean includes( LocalDate date )
    {
        return dateRange.includes( date );
    }

    public boolean intersects( LocalDateRange dateRange )
    {
        return this.dateRange.intersects( dateRange );
    }

    public boolean covers( LocalDateRange dateRange )
    {
        return this.dateRange.covers( dateRange );
    }

    /**
     * A user period comes back alone in a new list. A group period yields one new user period per
     * user the lookup returns, and the list is empty if it returns no users.
     */
    public List<MemberPeriod> expandGroup( TempoTeamsGroupManager groupManager )
    {
        if ( !isGroupKey )
        {
            return Lists.newArrayList( this );
        }

        List<MemberPeriod> expandedGroupMembers = Lists.newArrayList();
        Collection<TempoUser> usersInGroup = groupManager.getTempoUsersInGroup( memberKey );
        for ( TempoUser user : usersInGroup )
        {
            // Each expanded entry has the user's key and the same range and is not a group period,
            // so expanding it again returns it unchanged.
            expandedGroupMembers.add( new MemberPeriod( user.getKey(), dateRange ) );
        }
        return expandedGroupMembers;
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( o == null || getClass() != o.getClass() )
        {
            return false;
        }

        MemberPeriod that = ( MemberPeriod ) o;

        // Two periods with the same key and range are unequal if only one of them is a group;
        // hashCode uses the same three fields.
        return new EqualsBuilder()
                        .append( memberKey, that.memberKey )
                        .append( dateRange, that.dateRange )
                        .append( isGroupKey, that.isGroupKey )
                        .isEquals();
    }

    @Override
    public int hashCode()
    {
        return new HashCodeBuilder( 17, 37 )
                        .append( memberKey )
                        .append( dateRange )
                        .append( isGroupKey )
                        .toHashCode();
    }
}
