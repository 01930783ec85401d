package com.pridedor.platform.api.cache;

/**
 * One cached value, filled by its loader on first read and after a reset.
 */
public interface ValueCache<V> {
    V get();

    void reset();
}
