/*
 * Implements team role operations on top of the TeamAOService store. Reads turn TeamRoleModel rows
 * into TeamRole values through MODEL_TO_TEAM_ROLE. Each write first checks that the authenticated
 * user holds a global Tempo or team administrator permission, then validates the input where it
 * needs to, and only then calls the store. Failures come back as error collections inside a
 * ServiceOutcome or ServiceResult, and IllegalArgumentExceptions from the store are turned into a
 * role-not-found error.
 */
package com.pridedor.team.service.role;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.bc.ServiceOutcomeImpl;
import com.atlassian.jira.bc.ServiceResult;
import com.atlassian.jira.bc.ServiceResultImpl;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.team.ao.TeamAOService;
import com.pridedor.team.ao.v2.role.TeamRoleModel;
import com.pridedor.team.api.role.TeamRole;
import com.pridedor.team.api.role.TeamRoleService;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class TeamRoleServiceImpl implements TeamRoleService {

    private final UserAuthenticationContext authContext;
    private final TempoPermissionManager tempoPermissionManager;
    private final TeamAOService aoService;
    private final I18nResources i18nResources;

    public TeamRoleServiceImpl(
            UserAuthenticationContext authContext,
            TempoPermissionManager tempoPermissionManager,
            TeamAOService aoService,
            I18nResources i18nResources) {
        this.authContext = authContext;
        this.tempoPermissionManager = tempoPermissionManager;
        this.aoService = aoService;
        this.i18nResources = i18nResources;
    }

    @Override
    public ServiceOutcome<Collection<TeamRole>> getTeamRoles() {
        // Collections2.transform returns a lazy view, so each iteration builds new TeamRoleImpl
        // objects and repeats the i18n lookup. The caching wrapper holds this view, not copies.
        return ServiceOutcomeImpl.ok(Collections2.transform(aoService.getTeamRoles(),
                MODEL_TO_TEAM_ROLE));
    }

    @Override
    public ServiceOutcome<TeamRole> getDefaultTeamRole() {
        TeamRoleModel defaultTeamRole = aoService.getDefaultTeamRole();
        return ServiceOutcomeImpl.ok(MODEL_TO_TEAM_ROLE.apply(defaultTeamRole));
    }

    @Override
    public ServiceOutcome<TeamRole> setDefaultTeamRole(int id) {
        // Permission is checked before the store is touched, so a user without either admin
        // permission gets a FORBIDDEN error and nothing changes.
        ErrorCollection errors = validateManageTeamRolePermissionForUser(getUser());
        if (errors.hasAnyErrors()) {
            return ServiceOutcomeImpl.from(errors, null);
        }
        TeamRoleModel model;

        try {
            model = aoService.setDefaultTeamRole(id);
        } catch (IllegalArgumentException e) {
            // An unknown id surfacing as IllegalArgumentException is reported as not found with
            // reason VALIDATION_FAILED, unlike getTeamRole, which uses NOT_FOUND.
            return getRoleNotFoundOutcome(ErrorCollection.Reason.VALIDATION_FAILED);
        }
        return ServiceOutcomeImpl.ok(MODEL_TO_TEAM_ROLE.apply(model));
    }

    @Override
    public ServiceOutcome<TeamRole> getTeamRole(int id) {
        TeamRoleModel model = aoService.getTeamRole(id);
        return model != null
                ? ServiceOutcomeImpl.ok(MODEL_TO_TEAM_ROLE.apply(model))
                : getRoleNotFoundOutcome(ErrorCollection.Reason.NOT_FOUND);
    }

    @Override
    public ServiceOutcome<TeamRole> createTeamRole(TeamRole teamRole) {
        ErrorCollection errors = validateManageTeamRolePermissionForUser(getUser());
        if (errors.hasAnyErrors()) {
            return ServiceOutcomeImpl.from(errors, null);
        }
        // Name validation runs only after the permission check passes, so a caller without
        // permission never sees whether a name is taken.
        errors = validateTeamRole(teamRole);
        if (errors.hasAnyErrors()) {
            return ServiceOutcomeImpl.from(errors, null);
        }

        // Only the given role's name reaches the store. Its id and default flag are ignored here,
        // although the id still takes part in the clash check above.
        return ServiceOutcomeImpl.ok(MODEL_TO_TEAM_ROLE.apply(aoService.createTeamRole(teamRole.getName(), null)));
    }

    @Override
    public ServiceResult deleteTeamRole(int id) {
        ErrorCollection errors = validateManageTeamRolePermissionForUser(getUser());
        if (errors.hasAnyErrors()) {
            return new ServiceResultImpl(errors);
        }
        boolean success;
        try {
             success = aoService.deleteTeamRole(id);
        } catch (IllegalArgumentException e) {
            return getRoleNotFoundOutcome(ErrorCollection.Reason.VALIDATION_FAILED);
        }
        if (!success) {
            // A false result from the store is reported under the id field with the default-role
            // delete message.
            errors.addError("id", i18nResources.getText("tempo-teams.roles.error.delete.default.role"));
            return ServiceOutcomeImpl.from(errors);
        }
        // errors is empty at this point, so the result reports success.
        return new ServiceResultImpl(errors);
    }

    @Override
    public ServiceOutcome<TeamRole> updateTeamRole(TeamRole teamRole) {
        ErrorCollection errors = validateManageTeamRolePermissionForUser(getUser());
        if (errors.hasAnyErrors()) {
            return ServiceOutcomeImpl.from(errors, null);
        }
        errors = validateTeamRole(teamRole);
        if (errors.hasAnyErrors()) {
            return ServiceOutcomeImpl.from(errors, null);
        }
        // Only the id and name are sent to the store. A null model comes back as a not-found error
        // with reason VALIDATION_FAILED.
        TeamRoleModel model = aoService.updateTeamRole(teamRole.getId(), teamRole.getName());

        return model != null
                ? ServiceOutcomeImpl.ok(MODEL_TO_TEAM_ROLE.apply(model))
                : getRoleNotFoundOutcome(ErrorCollection.Reason.VALIDATION_FAILED);

    }

    private ErrorCollection validateTeamRole(TeamRole model) {

        ErrorCollection errors = new SimpleErrorCollection();

        // Both checks add to one collection, so a single name can fail with several errors at
        // once. A null name matches nothing in the clash loop, because equalsIgnoreCase(null) is
        // false, and is then caught by the blank check.
        errors.addErrorCollection(validateTeamRoleName(model));
        if (StringUtils.isBlank(model.getName())) {
            errors.addError("name", i18nResources.getText("tempo-teams.role.error.blank.name"), ErrorCollection.Reason.VALIDATION_FAILED);
        }

        return errors;
    }

    private ErrorCollection validateTeamRoleName(TeamRole model) {
        ErrorCollection errors = new SimpleErrorCollection();
        // This is a lookup by name in the store, run in addition to the case-insensitive loop
        // below. A clash found by both checks adds the already-exists error twice under name.
        TeamRoleModel oldModel = aoService.getTeamRole(model.getName());

        for (TeamRoleModel teamRoleModel : aoService.getTeamRoles()) {
            // The comparison ignores case, so "Lead" clashes with an existing "lead". The role
            // itself is no clash, so an update may keep its name or change its case.
            if (teamRoleModel.getName().equalsIgnoreCase(model.getName()) && teamRoleModel.getId() != model.getId()) {
                errors.addError(
                        "name",
                        i18nResources.getText("tempo-teams.role.error.already.exists", model.getName()),
                        ErrorCollection.Reason.VALIDATION_FAILED);
            }
        }
        // The id check lets a role keep its own name. For example, role 7 updated with its current
        // name finds role 7 here and adds no error.
        if (oldModel != null && oldModel.getId() != model.getId()) {
            errors.addError(
                    "name",
                    i18nResources.getText("tempo-teams.role.error.already.exists", model.getName()),
                    ErrorCollection.Reason.VALIDATION_FAILED);
        }

        return errors;
    }

    private ErrorCollection validateManageTeamRolePermissionForUser(TempoUser user) {
        ErrorCollection errors = new SimpleErrorCollection();
        // Either global permission is enough. The error is added as a general message, not tied to
        // a field, with reason FORBIDDEN.
        if (!(tempoPermissionManager.hasUserGlobalPermission("GLOBAL_TEMPO_ADMINISTRATOR", user)
                || tempoPermissionManager.hasUserGlobalPermission("GLOBAL_TEMPO_TEAM_ADMINISTRATOR", user))) {
            errors.addErrorMessage(i18nResources.getText("tempo-teams.error.permission.jira.admin"), ErrorCollection.Reason.FORBIDDEN);
        }

        return errors;
    }

    /**
     * The function reads i18nResources when apply runs, not when the field is set. It therefore
     * sees the value assigned in the constructor, even though field initializers run before the
     * constructor body.
     */
    private final Function<TeamRoleModel, TeamRole> MODEL_TO_TEAM_ROLE = new Function<TeamRoleModel, TeamRole>() {
        @Override
        public TeamRole apply(TeamRoleModel model) {
            return new TeamRoleImpl.Builder(model, i18nResources).build();
        }
    };

    private ServiceOutcome<TeamRole> getRoleNotFoundOutcome(ErrorCollection.Reason reason) {
        ErrorCollection errors = new SimpleErrorCollection();
        // Each not-found case reports the same message under the id field, and only the reason
        // differs between callers.
        errors.addError("id", i18nResources.getText("tempo-teams.role.error.not.found"), reason);
        return ServiceOutcomeImpl.from(errors, null);
    }

    private TempoUser getUser() {
        return authContext.getAuthenticatedUser();
    }


}
