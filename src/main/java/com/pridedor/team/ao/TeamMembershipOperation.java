package com.pridedor.team.ao;

import com.pridedor.team.ao.v2.membership.TeamMembershipEntity;
import com.pridedor.team.api.indexing.UsersMembershipDocs;

/**
 * Work done on each membership row that TeamAOService.doWithAllTeamMemberships visits.
 */
public interface TeamMembershipOperation {
    void executeWith(TeamMembershipEntity membership, UsersMembershipDocs membershipDocs);
}
