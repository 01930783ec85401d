/*
 * Builds the index query for the current request. The search parameters first produce a builder,
 * using the group repository. The authenticated user's permissions then decide whether the query
 * is limited to the teams that user can see. Holders of the GLOBAL_TEMPO_TEAM_ADMINISTRATOR global
 * permission get the builder built unchanged. Anyone else gets restrictedTeamIds set, or no query
 * at all when they can see no team.
 */
package com.pridedor.team.indexing;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Sets;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.platform.api.user.GroupRepository;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.team.api.Team;
import com.pridedor.team.service.visibility.TeamVisibilityService;

import java.util.Collection;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IndexQueryFactoryImpl implements IndexQueryFactory {

    private final UserAuthenticationContext authContext;
    private final TempoPermissionManager permissionManager;
    private final GroupRepository groupRepository;
    private final TeamVisibilityService teamVisibilityService;

    @Autowired
    public IndexQueryFactoryImpl(final UserAuthenticationContext authContext, final TempoPermissionManager permissionManager, final GroupRepository groupRepository, final TeamVisibilityService teamVisibilityService) {
        this.authContext = authContext;
        this.permissionManager = permissionManager;
        this.groupRepository = groupRepository;
        this.teamVisibilityService = teamVisibilityService;
    }

    @Nullable
    @Override
    public IndexQuery create(final UserIndexSearchParams searchParams) {
        // The builder must come from the search parameters first, because the permission step only
        // adds restrictedTeamIds on top of it.
        IndexQuery.Builder indexQueryBuilder = searchParams.toIndexQueryBuilder(groupRepository);

        return getIndexQueryForUser(indexQueryBuilder, authContext.getAuthenticatedUser());
    }

    IndexQuery getIndexQueryForUser(@Nonnull IndexQuery.Builder indexQueryBuilder, final TempoUser user) {
        // Team administrators get full access
        boolean hasManageTeamsPermission = permissionManager
            .hasUserGlobalPermission("GLOBAL_TEMPO_TEAM_ADMINISTRATOR", user);

        if (!hasManageTeamsPermission) {
            // Other users are restricted to the teams they can see
            Collection<Team> userTeams = teamVisibilityService.getTeamsUserCanSee(user);
            // Callers of create must handle this null, as the @Nullable on create states; it is
            // returned instead of a query with an empty restricted set.
            if (userTeams.isEmpty()) {
                return null;
            }
            // Team ids go into a set, so a team listed twice gives one id; withRestrictedTeamIds
            // then copies this set again.
            Set<Integer> userTeamIds = Sets.newHashSet(Collections2.transform(userTeams, new Function<Team, Integer>() {
                @Override
                public Integer apply(final Team team) {
                    return team.getId();
                }
            }));
            indexQueryBuilder.withRestrictedTeamIds(userTeamIds);
        }

        return indexQueryBuilder.build();
    }
}
