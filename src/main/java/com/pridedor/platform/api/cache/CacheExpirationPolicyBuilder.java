/*
 * Carries a duration and its time unit; minutes is the only way to build one, so the unit is
 * always MINUTES. JiraObjectCacheFactory passes both to Guava's expireAfterWrite, which rejects a
 * negative duration.
 */
package com.pridedor.platform.api.cache;

import java.util.concurrent.TimeUnit;

/**
 * How long a cache entry lives after it was written.
 */
public final class CacheExpirationPolicyBuilder {
    private final long duration;
    private final TimeUnit unit;

    private CacheExpirationPolicyBuilder(long duration, TimeUnit unit) {
        this.duration = duration;
        this.unit = unit;
    }

    public static CacheExpirationPolicyBuilder minutes(long minutes) {
        return new CacheExpirationPolicyBuilder(minutes, TimeUnit.MINUTES);
    }

    public long getDuration() {
        return duration;
    }

    public TimeUnit getUnit() {
        return unit;
    }
}
