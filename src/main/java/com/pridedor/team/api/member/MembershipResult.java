/*
 * Collects date ranges per member key and answers whether a member is in the team on a given day.
 */
package com.pridedor.team.api.member;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.pridedor.core.datetime.range.LocalDateRange;

import java.util.Collection;

import org.joda.time.LocalDate;

public class MembershipResult
{

    private final Multimap<String, LocalDateRange> memberships;

    public MembershipResult()
    {
        memberships = ArrayListMultimap.create();
    }

    public Multimap<String, LocalDateRange> getMemberships()
    {
        return memberships;
    }

    /**
     * Appends the ranges to any already stored for the key; duplicates are kept because the
     * multimap is list-backed.
     */
    public void add( String key, Collection<LocalDateRange> datePairs )
    {
        memberships.putAll( key, datePairs );
    }

    public boolean isInTeamOnDate( String userKey, LocalDate target )
    {
        final Collection<LocalDateRange> datePairs = memberships.get( userKey );

        if ( datePairs == null || datePairs.isEmpty() )
        {
            return false;
        }

        // Returns true as soon as any stored range includes the date, and false for a key with no
        // ranges.
        for ( LocalDateRange datePair : datePairs )
        {
            if ( datePair.includes( target ) )
            {
                return true;
            }
        }

        return false;
    }
}
