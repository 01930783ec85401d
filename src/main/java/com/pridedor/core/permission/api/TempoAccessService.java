package com.pridedor.core.permission.api;

import com.pridedor.platform.api.user.TempoUser;

/**
 * Whether a user may use the product at all: an active user with application access in the host.
 */
public interface TempoAccessService {
    /**
     * For the user of the current request.
     */
    boolean hasAnyTempoProductAccess();

    boolean hasAnyTempoProductAccess(TempoUser user);
}
