/*
 * Searches teams by member, lead, program and free text, then narrows the hits to the teams the
 * current user may see. Member and lead user names are first turned into user keys. Each member
 * key is paired with that member's group names for the persistence query. The returned models are
 * converted to Team objects before the visibility filter is applied.
 */
package com.pridedor.team.service;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.v2.TeamModel;
import com.pridedor.team.api.Team;
import com.pridedor.team.service.util.TempoTeamsGroupManager;
import com.pridedor.team.service.visibility.TeamVisibilityService;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class TeamSearchService {

    private final TempoTeamsGroupManager tempoTeamsGroupManager;
    private final UserRepository userRepository;
    private final TeamAOService aoService;
    private final UserAuthenticationContext authContext;
    private final TeamVisibilityService teamVisibilityService;

    public TeamSearchService(TempoTeamsGroupManager tempoTeamsGroupManager, UserRepository userRepository,
                             TeamAOService aoService, UserAuthenticationContext authContext,
                             TeamVisibilityService teamVisibilityService) {
        this.tempoTeamsGroupManager = tempoTeamsGroupManager;
        this.userRepository = userRepository;
        this.aoService = aoService;
        this.authContext = authContext;
        this.teamVisibilityService = teamVisibilityService;
    }

    public ServiceOutcome<Set<Team>> getTeamsForSearch(String[] members, String[] leads, Collection<Integer> programs, String search) {
        Map<String, Collection<String>> memberMap = Maps.newHashMap();

        // Map keys are user keys, while the group lookup uses the given name. Names that resolve
        // to no user all share the empty key, so a later one replaces an earlier one's groups.
        if (members != null) {
            for (String userName : members) {
                memberMap.put(USERNAME_TO_USERKEY.apply(userName), tempoTeamsGroupManager.getGroupNamesForUser(userName));
            }
        }

        if (leads != null) {
            Collection<String> leadKeys = Collections2.transform(Lists.newArrayList(leads), USERNAME_TO_USERKEY);
            // The leads array is replaced by the array of keys; a null leads array is passed on as
            // null.
            leads = leadKeys.toArray(new String[leadKeys.size()]);
        }

        // transform gives a lazy view, and copying it into the set converts each model exactly
        // once.
        Set<Team> allTeamsForSearch = Sets.newHashSet(Collections2.transform(aoService.getAllTeamsForSearch(memberMap, leads, programs, search), MODEL_TO_TEAM));

        // Relies on Team equality: only teams equal to one the authenticated user can see remain.
        allTeamsForSearch.retainAll(teamVisibilityService.getTeamsUserCanSee(authContext.getAuthenticatedUser()));

        return ServiceOutcomeImpl.ok(allTeamsForSearch);
    }

    /**
     * Reads userRepository when applied, not when built. It therefore sees the constructor's value
     * even though this initializer runs before the constructor body.
     */
    private final Function<String, String> USERNAME_TO_USERKEY = new Function<String, String>() {
        @Override
        public String apply(String userName) {
            TempoUser user = userRepository.getUserByName(userName);

            if (user == null) {
                return "";
            }

            return user.getKey();
        }
    };

    private final Function<TeamModel, Team> MODEL_TO_TEAM = new Function<TeamModel, Team>() {
        @Override
        public Team apply(TeamModel teamModel) {
            return teamModel.toTeam(userRepository);
        }
    };

}
