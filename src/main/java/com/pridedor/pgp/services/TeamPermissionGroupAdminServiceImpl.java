/*
 * Carries out team-scoped create, read, update and delete of permission groups and stores them
 * through PermissionGroupManager. Each public method except exists first checks that the team
 * exists and that the signed-in user holds TEAM_MANAGE on it. Writes then pass name, member and
 * permission checks before anything is stored. Results are turned into DisplayPermissionGroup
 * values that list every known permission with a granted flag. Each failed check throws at once:
 * ServiceException for data errors, PermissionException when access is denied and
 * IllegalArgumentException when a group spans teams.
 */
package com.pridedor.pgp.services;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;
import com.opensymphony.util.TextUtils;
import com.pridedor.core.permission.PermissionException;
import com.pridedor.pgp.TeamPermissionResolver;
import com.pridedor.pgp.TempoPermission;
import com.pridedor.platform.api.i18n.I18nResources;
import com.pridedor.platform.api.service.ServiceException;
import com.pridedor.platform.api.user.GroupRepository;
import com.pridedor.platform.api.user.TempoGroup;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserAuthenticationContext;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.team.api.Team;
import com.pridedor.team.api.TeamService;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.pridedor.pgp.TempoPermission.TEAM_MANAGE;
import static java.util.Optional.of;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

@Component
public class TeamPermissionGroupAdminServiceImpl implements PermissionGroupAdminService
{

    private final I18nResources i18nResources;
    private final UserAuthenticationContext userAuthenticationContext;
    private final TeamPermissionResolver teamPermissionResolver;
    private final UserRepository userRepository;
    private final GroupRepository groupRepository;
    private final TeamService teamService;
    private final PermissionGroupManager permissionGroupManager;


    @Autowired
    public TeamPermissionGroupAdminServiceImpl(final I18nResources i18nResources,
                                               final UserAuthenticationContext userAuthenticationContext,
                                               final TeamPermissionResolver teamPermissionResolver,
                                               final UserRepository userRepository,
                                               final GroupRepository groupRepository,
                                               final TeamService teamService,
                                               final PermissionGroupManager permissionGroupManager)
    {
        this.i18nResources = i18nResources;
        this.userAuthenticationContext = userAuthenticationContext;
        this.teamPermissionResolver = teamPermissionResolver;
        this.userRepository = userRepository;
        this.groupRepository = groupRepository;
        this.teamService = teamService;
        this.permissionGroupManager = permissionGroupManager;
    }


    /**
     * Skips validateTeam, so it reports only whether a group with that name exists in the team,
     * giving its id when it has one.
     */
    @Override
    public Optional<Integer> exists(final int teamId, final String name)
    {
        return permissionGroupManager.findPermissionGroupForTeam(name, teamId)
                .flatMap(PermissionGroup::getId);
    }

    @Override
    public Collection<DisplayPermissionGroup> getByTeam(final int teamId)
    {
        validateTeam(teamId);
        final Collection<PermissionGroup> entities = permissionGroupManager.findPermissionGroupsForTeam(teamId);
        return entities.stream().map(this::toDisplay).collect(Collectors.toList());
    }

    @Override
    public DisplayPermissionGroup create(final int teamId, final PermissionGroup permissionGroup)
    {
        validateTeam(teamId);
        // New groups are always stored as editable, whatever flag the caller sent.
        final PermissionGroup groupToCreate = setEditable(permissionGroup, true);
        validatePermissionGroup(teamId, groupToCreate, null);
        return toDisplay(permissionGroupManager.create(groupToCreate, teamId));
    }

    @Override
    public DisplayPermissionGroup update(final int teamId, final PermissionGroup permissionGroup)
    {
        validateTeam(teamId);
        // Loads the stored group first, so an update to a group id that is missing or in another
        // team fails as not found.
        final PermissionGroup previousGroup = validatePermissionGroupInTeam(teamId, permissionGroup.getId());
        // Keeps the stored editable flag, so an update can never turn a read-only group into an
        // editable one or the reverse.
        final PermissionGroup groupToUpdate = setEditable(permissionGroup, previousGroup.isEditable());
        // Passing the old name lets a group keep its own name without failing the availability
        // check.
        validatePermissionGroup(teamId, groupToUpdate, previousGroup.getName());
        return toDisplay(permissionGroupManager.update(groupToUpdate, teamId));
    }

    @Override
    public void delete(final int teamId, final int permissionGroupId)
    {
        validateTeam(teamId);
        // Only editable groups can be deleted; a group in the team that is not editable gives
        // FORBIDDEN.
        validateEditablePermissionGroupInTeam(teamId, permissionGroupId);
        permissionGroupManager.delete(permissionGroupId, teamId);
    }

    /**
     * Copies the group through its builder and changes only the editable flag.
     */
    private PermissionGroup setEditable(final PermissionGroup permissionGroup, final boolean editable)
    {
        return new PermissionGroup.Builder(permissionGroup)
                .withEditable(editable)
                .build();
    }

    private void validateTeam(int teamId)
    {
        // The team must exist before the permission check runs, so a missing team reports
        // NOT_FOUND rather than FORBIDDEN.
        final ServiceOutcome<Team> teamServiceOutcome = teamService.getTeam(teamId);
        if (!teamServiceOutcome.isValid()){
            throw new ServiceException(createErrorCollection("team",
                    i18nResources.getText("tempo-teams.manage.service.team.not.found", teamId),
                    ErrorCollection.Reason.NOT_FOUND));
        }
        if (!teamPermissionResolver.hasUserTeamPermission(userAuthenticationContext.getAuthenticatedUser(), teamId, TEAM_MANAGE)) {
            throw new PermissionException("tempo-teams.permission-group.no.manage.team.permission", PermissionException.Reason.FORBIDDEN);
        }
    }

    /**
     * An empty id counts as not found, and the message then shows null for the id.
     */
    private PermissionGroup validatePermissionGroupInTeam(int teamId, Optional<Integer> permissionGroupId)
    {
        final Optional<PermissionGroup> permissionGroup = permissionGroupId
                .flatMap(id -> permissionGroupManager.findPermissionGroupForTeam(id, teamId));
        if (!permissionGroup.isPresent()){
            throw new ServiceException(createErrorCollection("id",
                    i18nResources.getText("tempo-teams.permission-group.not-found-in-team", permissionGroupId.orElse(null), teamId),
                    ErrorCollection.Reason.NOT_FOUND));
        }
        return permissionGroup.get();
    }

    private void validateEditablePermissionGroupInTeam(int teamId, int permissionGroupId){
        final PermissionGroup permissionGroup = validatePermissionGroupInTeam(teamId, of(permissionGroupId));
        if (!permissionGroup.isEditable()){
            throw new ServiceException(createErrorCollection("id",
                    i18nResources.getText("tempo-teams.permission-group.not-editable", permissionGroupId),
                    ErrorCollection.Reason.FORBIDDEN));
        }
    }

    private void validatePermissionGroup(final int teamId, final PermissionGroup permissionGroup, final String previousName)
    {
        validatePermissionGroupName(permissionGroup, previousName);
        validateMembers(permissionGroup);
        validatePermissions(teamId, permissionGroup);
    }

    /**
     * Checks run in order: blank, then length, then uniqueness, and the first failure stops the
     * rest.
     */
    private void validatePermissionGroupName(final PermissionGroup permissionGroup, final String previousName)
    {
        final String name = permissionGroup.getName();
        if (StringUtils.isBlank(name)) {
            throw new ServiceException(createErrorCollection("name",
                            i18nResources.getText("tempo-teams.permission-group.name.empty"),
                            ErrorCollection.Reason.VALIDATION_FAILED));
        }
        // A name of 255 characters or more is rejected, so the longest allowed name has 254
        // characters.
        if (name.length() >= 255) {
            throw new ServiceException("You have reached your maximum limit of characters allowed: 255", ErrorCollection.Reason.VALIDATION_FAILED);
        }
        // The uniqueness check runs only when the name differs from previousName; on create
        // previousName is null, so every new name is checked.
        if (!name.equals(previousName) && !permissionGroupManager.isNameAvailable(name)) {
            throw new ServiceException("tempo.team.permissions.error.name.exists", ErrorCollection.Reason.VALIDATION_FAILED);
        }
    }

    private void validateMembers(final PermissionGroup permissionGroup)
    {
        validateUsers(permissionGroup);
        validateGroups(permissionGroup);
    }

    private void validateUsers(PermissionGroup permissionGroup)
    {
        // Stops at the first user key that cannot be resolved; the key is HTML-encoded before it
        // goes into the message.
        for (String userKey : permissionGroup.getUserKeys())
        {
            if (userRepository.getUserByKey(userKey) == null)
            {
                throw new ServiceException(createErrorCollection("users",
                                i18nResources.getText("tempo-teams.error.invalid.user", TextUtils.htmlEncode(userKey)),
                                ErrorCollection.Reason.VALIDATION_FAILED));
            }
        }
    }

    private void validateGroups(PermissionGroup permissionGroup)
    {
        // Stops at the first group name that does not exist and HTML-encodes it in the message.
        for (String groupName : permissionGroup.getGroupNames())
        {
            if (!groupRepository.groupExists(groupName))
            {
                throw new ServiceException(createErrorCollection("groups",
                                i18nResources.getText("tempo-core.error.permission.group.not.found", TextUtils.htmlEncode(groupName)),
                                ErrorCollection.Reason.VALIDATION_FAILED));
            }
        }
    }

    private void validatePermissions(final int teamId, final PermissionGroup permissionGroup)
    {
        // Only editable groups must grant at least one permission; a non-editable group may hold
        // none.
        if (permissionGroup.isEditable() && permissionGroup.getGrantedPermissions().isEmpty()) {
            throw new ServiceException(createErrorCollection("permissions",
                            i18nResources.getText("tempo-teams.permission-group.no.permission.set"),
                            ErrorCollection.Reason.VALIDATION_FAILED));
        }
        // Every team id the group refers to must equal the target team; for example team ids {3,
        // 5} with teamId 3 is rejected because of 5.
        if (permissionGroup.getTeamIds().stream().anyMatch(id -> id != teamId)){
            throw new IllegalArgumentException("A permission group can only have permissions for one team.");
        }
    }

    private ErrorCollection createErrorCollection(String field, String message, ErrorCollection.Reason reason)
    {
        final ErrorCollection errorCollection = new SimpleErrorCollection();
        errorCollection.addError(field, message, reason);
        return errorCollection;
    }

    private DisplayPermissionGroup toDisplay(PermissionGroup entity)
    {
        // Turns granted permissions into a set of keys so the lookup below takes one set check per
        // permission.
        final Set<String> grantedPermissions = entity.getGrantedPermissions().stream().map(PermissionGroupPermission::getKey).collect(toSet());
        // Lists every TempoPermission, granted or not, and marks each one by whether its key is in
        // the granted set.
        final List<Permission> permissions = Arrays.stream(TempoPermission.values())
                .map(TempoPermission::getPermissionKey)
                .map(key -> new Permission(key, grantedPermissions.contains(key)))
                .collect(toList());
        // Users whose keys no longer resolve are left out of the display instead of causing an
        // error; groups below are handled the same way.
        final List<TempoUser> users = entity.getUserKeys().stream()
                .map(userRepository::getUserByKey)
                .filter(Objects::nonNull)
                .collect(toList());
        final List<TempoGroup> groups = entity.getGroupNames().stream()
                .map(groupRepository::getGroup)
                .filter(Objects::nonNull)
                .collect(toList());
        // The group must have an id at this point; a group without one throws
        // IllegalArgumentException.
        return new DisplayPermissionGroup(entity.getId().orElseThrow(IllegalArgumentException::new), entity.getName(), permissions, users, groups);
    }

}
