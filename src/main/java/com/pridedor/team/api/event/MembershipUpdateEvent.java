/*
 * Concrete membership event that passes its map of membership documents straight to the base
 * class.
 */
package com.pridedor.team.api.event;

import com.pridedor.team.api.indexing.SingleMembershipDoc;

import java.util.Map;

public class MembershipUpdateEvent extends MembershipEvent
{
    public MembershipUpdateEvent(Map<String, SingleMembershipDoc> membershipsPerUser)
    {
        super(membershipsPerUser);
    }
}
