package com.pridedor.team.api;

import com.pridedor.platform.api.user.TempoUser;

/**
 * A program: a named group of teams with a manager.
 */
public interface Program {
    int getId();

    String getName();

    TempoUser getTempoManager();
}
