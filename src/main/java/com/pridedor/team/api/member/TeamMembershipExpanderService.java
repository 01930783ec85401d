/*
 * Resolves the members of one or more teams, given by id, either as a set of keys or as an
 * ExpandedTeamMembers view.
 */
package com.pridedor.team.api.member;

import java.util.Set;

public interface TeamMembershipExpanderService
{

    Set<String> expandMembers( Long ... teamIds );

    ExpandedTeamMembers expandTeamMembers( Long ... teamIds );
}
