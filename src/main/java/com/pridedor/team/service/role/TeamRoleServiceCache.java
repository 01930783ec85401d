/*
 * Wraps a TeamRoleServiceImpl that it builds itself, and keeps the full role list in a
 * single-value cache filled by TeamRolesLoader. getTeamRoles reads through the cache, and the
 * other reads go straight to the wrapped service. Each write method delegates first and then
 * resets the cache, so the next getTeamRoles reloads from the wrapped service.
 */
package com.pridedor.team.service.role;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceResult;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.platform.api.cache.ObjectCache;
import com.pridedor.platform.api.cache.ObjectCacheFactory;
import com.pridedor.platform.api.cache.ValueCache;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.api.role.TeamRole;
import com.pridedor.team.api.role.TeamRoleService;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TeamRoleServiceCache implements TeamRoleService {

    private static final Log log = LogFactory.getLog(TeamRoleServiceCache.class);

    private final TeamRoleService teamRoleService;

    private final ValueCache<ServiceOutcome<Collection<TeamRole>>> rolesCache;

    @Autowired
    public TeamRoleServiceCache(
            final I18nResources i18nResources,
            ObjectCacheFactory objectCacheFactory,
            TeamAOService teamAOService,
            TempoPermissionManager tempoPermissionManager,
            UserAuthenticationContext authContext) {

        // The wrapped service is constructed here from the injected collaborators rather than
        // injected itself.
        teamRoleService = new TeamRoleServiceImpl(authContext, tempoPermissionManager, teamAOService, i18nResources);
        // The cache is named by this class and the given key. Its loader calls the wrapped
        // service, so each miss or reset costs one getTeamRoles call there.
        rolesCache = objectCacheFactory.getCachedReference(getClass(), "tempo.teams.roles.cache", new TeamRolesLoader());
    }

    /**
     * The cache calls this loader when it holds no value, such as after resetRolesCache. The
     * loader only delegates to the wrapped service.
     */
    private class TeamRolesLoader implements ObjectCache.ValueLoader<ServiceOutcome<Collection<TeamRole>>> {

        @Override
        public ServiceOutcome<Collection<TeamRole>> get() {
            log.debug("TeamRolesLoader.get()");
            return getTeamRolesOutcomeFromService();
        }

    };

    private ServiceOutcome<Collection<TeamRole>> getTeamRolesOutcomeFromService() {
        return teamRoleService.getTeamRoles();
    }

    @Override
    public ServiceOutcome<Collection<TeamRole>> getTeamRoles() {
        ServiceOutcome<Collection<TeamRole>> roles = rolesCache.get();

        // Fall back to the service when the cached value is invalid or empty
        if (!roles.isValid() || roles.get().isEmpty()) {
            // The fallback result is returned but not stored. An empty role list therefore reaches
            // the service on every call until a write resets the cache.
            roles = getTeamRolesOutcomeFromService();
        }
        return roles;
    }

    @Override
    public ServiceOutcome<TeamRole> getDefaultTeamRole() {
        // This read is not cached, so each call reaches the wrapped service.
        return teamRoleService.getDefaultTeamRole();
    }

    @Override
    public ServiceOutcome<TeamRole> setDefaultTeamRole(int id) {
        ServiceOutcome<TeamRole> outcome = teamRoleService.setDefaultTeamRole(id);
        // The cache is reset even when the outcome carries errors, such as a permission failure.
        // In that case the only cost is one reload.
        resetRolesCache();
        return outcome;
    }

    @Override
    public ServiceOutcome<TeamRole> getTeamRole(int id) {
        return teamRoleService.getTeamRole(id);
    }

    @Override
    public ServiceOutcome<TeamRole> createTeamRole(TeamRole teamRole) {
        ServiceOutcome<TeamRole> outcome = teamRoleService.createTeamRole(teamRole);
        resetRolesCache();
        return outcome;
    }

    @Override
    public ServiceResult deleteTeamRole(int id) {
        ServiceResult outcome = teamRoleService.deleteTeamRole(id);
        resetRolesCache();
        return outcome;
    }

    @Override
    public ServiceOutcome<TeamRole> updateTeamRole(TeamRole teamRole) {
        ServiceOutcome<TeamRole> outcome = teamRoleService.updateTeamRole(teamRole);
        resetRolesCache();
        return outcome;
    }

    private void resetRolesCache() {
        rolesCache.reset();
    }

}
