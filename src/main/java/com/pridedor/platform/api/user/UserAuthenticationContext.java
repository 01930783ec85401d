package com.pridedor.platform.api.user;

import com.google.common.base.Optional;

/**
 * The user of the current request; null (or absent) when nobody is logged in.
 */
public interface UserAuthenticationContext {
    TempoUser getAuthenticatedUser();

    Optional<TempoUser> findAuthenticatedUser();
}
