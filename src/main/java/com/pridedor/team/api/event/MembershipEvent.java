/*
 * Abstract base for events that carry a map from string keys to membership documents; the
 * constructor stores the given map reference as it is.
 */
package com.pridedor.team.api.event;

import com.pridedor.team.api.indexing.SingleMembershipDoc;

import java.util.Map;

public abstract class MembershipEvent
{
    private final Map<String, SingleMembershipDoc> membershipDocMap;

    public MembershipEvent( Map<String, SingleMembershipDoc> membershipDocMap ) {this.membershipDocMap = membershipDocMap;}

    public Map<String, SingleMembershipDoc> getMembershipDocMap()
    {
        return membershipDocMap;
    }
}
