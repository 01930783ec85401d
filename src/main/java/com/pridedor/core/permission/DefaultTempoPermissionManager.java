/*
 * Sends each global permission check to one of two checkers, chosen by its key. A key listed in
 * the bundled defaults file is decided from the plug-in's own grant list, and any other key goes
 * to the host's global permission manager. Grant lists come from plugin settings when a value is
 * stored there and from the defaults file otherwise; setGrants writes them. Project checks go
 * straight to the permission repository. The defaults file is read once, in the constructor.
 */
package com.pridedor.core.permission;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.pridedor.core.permission.api.TempoPermissionManager;
import com.pridedor.platform.api.project.TempoProject;
import com.pridedor.platform.api.security.PermissionRepository;
import com.pridedor.platform.api.user.GroupRepository;
import com.pridedor.platform.api.user.TempoUser;
import com.pridedor.platform.api.user.UserRepository;
import com.pridedor.platform.jira.user.JiraUserUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * The plug-in's global permissions are granted to groups ("group:name") and users ("user:key"),
 * kept in plugin settings under the permission key; a key never set there takes its grants from
 * tempo-global-permissions.properties. Any other key is a global permission of the host.
 */
@Component
public class DefaultTempoPermissionManager implements TempoPermissionManager {
    /**
     * Package-visible; each permission's grant list is stored under this prefix followed by the
     * permission key.
     */
    static final String SETTINGS_PREFIX = "com.pridedor.tempo.global.permission.";
    private static final String GROUP = "group:";
    private static final String USER = "user:";

    private final PluginSettingsFactory pluginSettingsFactory;
    private final GlobalPermissionManager globalPermissionManager;
    private final UserRepository userRepository;
    private final GroupRepository groupRepository;
    private final PermissionRepository permissionRepository;
    /**
     * Also serves as the list of the plug-in's own keys: whether a key is in it decides which
     * checker handles that key.
     */
    private final Properties defaultGrants = new Properties();

    public DefaultTempoPermissionManager(PluginSettingsFactory pluginSettingsFactory, GlobalPermissionManager globalPermissionManager,
                                         UserRepository userRepository, GroupRepository groupRepository,
                                         PermissionRepository permissionRepository) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.globalPermissionManager = globalPermissionManager;
        this.userRepository = userRepository;
        this.groupRepository = groupRepository;
        this.permissionRepository = permissionRepository;
        // The file must be on the classpath, or loading it fails and the component cannot be
        // created.
        try (InputStream in = getClass().getResourceAsStream("/tempo-global-permissions.properties")) {
            defaultGrants.load(in);
        } catch (IOException e) {
            // An I/O failure is rethrown unchecked, so creating the component fails.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean hasUserGlobalPermission(String permissionKey, String userKey) {
        // If the repository gives no user, the null check in the TempoUser form returns false.
        return hasUserGlobalPermission(permissionKey, userRepository.getUserByKey(userKey));
    }

    @Override
    public boolean hasUserGlobalPermission(String permissionKey, TempoUser user) {
        // Null and inactive users are refused before any grant or host lookup.
        if (user == null || !user.isActive()) {
            return false;
        }
        // The choice is made from the defaults file alone, even when plugin settings hold grants
        // for the key, so a key must be listed in the file to be decided here.
        if (!defaultGrants.containsKey(permissionKey)) {
            return globalPermissionManager.hasPermission(GlobalPermissionKey.of(permissionKey), JiraUserUtils.toApplicationUser(user));
        }
        // Grants are checked in order and the first match returns: a "user:" entry must equal the
        // prefix plus the user's key exactly, and a "group:" entry asks, by username, whether the
        // user is in the group named after the prefix.
        for (String grant : getGrants(permissionKey)) {
            if (grant.equals(USER + user.getKey())
                    || grant.startsWith(GROUP) && groupRepository.isUserInGroup(user.getUsername(), grant.substring(GROUP.length()))) {
                return true;
            }
        }
        // An empty list, or a list with no match, means the permission is refused.
        return false;
    }

    @Override
    public boolean hasUserGlobalPermission(String permissionKey, ApplicationUser user) {
        return hasUserGlobalPermission(permissionKey, JiraUserUtils.toTempoUser(user));
    }

    @Override
    public boolean hasUserProjectPermission(String permissionKey, TempoProject project, TempoUser user) {
        // A null project is refused before the repository is asked, and only the single key is
        // requested.
        return project != null && permissionRepository.hasProjectPermissions(user, project.getId(), Set.of(permissionKey));
    }

    @Override
    public boolean hasUserProjectPermission(String permissionKey, Project project, ApplicationUser user) {
        return project != null && permissionRepository.hasProjectPermissions(JiraUserUtils.toTempoUser(user), project.getId(), Set.of(permissionKey));
    }

    /**
     * Who holds the permission: "group:name" and "user:key" entries.
     */
    @SuppressWarnings("unchecked")
    public Collection<String> getGrants(String permissionKey) {
        // A stored value that is not a List makes the cast below throw.
        Object grants = pluginSettingsFactory.createGlobalSettings().get(SETTINGS_PREFIX + permissionKey);
        if (grants != null) {
            // A stored list, even an empty one, wins over the defaults file, so storing an empty
            // list also takes the permission from its default holders.
            return (List<String>) grants;
        }
        String defaults = defaultGrants.getProperty(permissionKey);
        // Defaults are a comma-separated list: the split pattern strips spaces around commas and
        // trim strips the ends, so "group:a , user:b" gives two entries; a key absent from the
        // file gives an empty list.
        return defaults == null ? Collections.emptyList() : Arrays.asList(defaults.trim().split("\\s*,\\s*"));
    }

    /**
     * Replaces who holds the permission; null removes the permission's own grants.
     */
    public void setGrants(String permissionKey, List<String> grants) {
        // The next getGrants call for this key reads the stored list instead of the defaults file.
        pluginSettingsFactory.createGlobalSettings().put(SETTINGS_PREFIX + permissionKey, grants);
    }
}
