package com.pridedor.core.users.keys;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * User keys of the host's own accounts, which are no people and hold no team work.
 */
public final class UserKeyConstants {
    /**
     * Keys the user index leaves out: the system account the index search also skips.
     */
    public static final Set<String> ADDON_USER_KEYS = ImmutableSet.of("sysadmin");

    private UserKeyConstants() {
    }
}
