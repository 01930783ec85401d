/*
 * Service contract that returns membership documents wrapped in a ServiceOutcome, either for every
 * membership or for one user key, group name or team id.
 */
package com.pridedor.team.api.indexing;

import com.atlassian.jira.bc.ServiceOutcome;

public interface MembershipIndexingService
{

    ServiceOutcome<UsersMembershipDocs> getInfoFromAllMemberships();

    ServiceOutcome<UsersMembershipDocs> getMembershipInfoForSingleUser(String userKey);

    ServiceOutcome<UsersMembershipDocs> getMembershipInfoForGroup(String groupName);

    ServiceOutcome<UsersMembershipDocs> getMembershipInfoForTeam(int teamId);

}
