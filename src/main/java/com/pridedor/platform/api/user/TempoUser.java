package com.pridedor.platform.api.user;

/**
 * A user as the plug-in sees it, independent of the host's user type. The key is stable; the
 * user name can change.
 */
public interface TempoUser {
    String getKey();

    String getUsername();

    String getName();

    String getDisplayName();

    String getEmail();

    boolean isActive();
}
