package com.pridedor.platform.api.user;

/**
 * A group of users, by name.
 */
public interface TempoGroup {
    String getName();
}
