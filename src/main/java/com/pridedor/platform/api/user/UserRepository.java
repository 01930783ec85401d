package com.pridedor.platform.api.user;

import java.util.Collection;

/**
 * Looks users up by key or name. The "even when unknown" forms never return null: an unknown key
 * or name gives an inactive user that carries it.
 */
public interface UserRepository {
    TempoUser getUserByKey(String userKey);

    TempoUser getUserByKeyEvenWhenUnknown(String userKey);

    TempoUser getUserByName(String userName);

    TempoUser getUserByNameEvenWhenUnknown(String userName);

    Collection<TempoUser> getAllUsers();
}
