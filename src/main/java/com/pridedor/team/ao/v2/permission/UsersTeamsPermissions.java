/*
 * Collects permission rows into one UserTeamPermissions per member and team pair, then filters the
 * results by user or by team.
 */
package com.pridedor.team.ao.v2.permission;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class UsersTeamsPermissions {

    private final List<UserTeamPermissions> permissions = Lists.newArrayList();

    /**
     * Searches the list for an existing entry with the same team and member, then adds the key to
     * it or creates a new entry. Adding ("u1", 5, "edit") and then ("u1", 5, "view") gives one
     * entry holding both keys. The search is linear, so the cost grows with the number of entries.
     */
    public void addPermission(String userKey, int id, String permissionKey) {
        Optional<UserTeamPermissions> userPermission =
                this.permissions.stream()
                        .filter(p -> p.getTeamId() == id)
                        .filter(p -> p.getUserKey().equals(userKey))
                        .findFirst();
        if (userPermission.isPresent()) {
            userPermission.get().addPermissionKey(permissionKey);
        } else {
            UserTeamPermissions newPermissions = new UserTeamPermissions(userKey, id);
            newPermissions.addPermissionKey(permissionKey);
            permissions.add(newPermissions);
        }
    }

    public List<UserTeamPermissions> getForUser(String userKey) {
        // Returns a new list of this member's entries, one per team; it is empty if there are
        // none.
        return permissions.stream().filter(p -> p.getUserKey().equals(userKey)).collect(Collectors.toList());
    }

    public List<UserTeamPermissions> getForTeam(int teamId) {
        return permissions.stream().filter(p -> p.getTeamId() == teamId).collect(Collectors.toList());
    }
}
