/*
 * Preset builder for a SingleMembershipDoc with membership, team and role ids of 1 and a non-blank
 * user key, so build() passes its checks; callers can override fields before building.
 */
package com.pridedor.team.api.indexing;

public class SingleMembershipDocBuilder
{

    public static SingleMembershipDoc.Builder aValidMembership()
    {
        return new SingleMembershipDoc.Builder()
                        .withMembershipId( 1 )
                        .withTeamId( 1 )
                        .withTeamName( "test team" )
                        .withTeamRoleName( "developer" )
                        .withTeamRoleId( 1 )
                        .withUserKey( "john" );
    }
}
