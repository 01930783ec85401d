package com.pridedor.core.rest.api;

/**
 * Cache headers of the REST answers.
 */
public final class CacheControl {
    private CacheControl() {
    }

    /**
     * An answer that no cache may keep.
     */
    public static javax.ws.rs.core.CacheControl never() {
        javax.ws.rs.core.CacheControl cacheControl = new javax.ws.rs.core.CacheControl();
        cacheControl.setNoCache(true);
        cacheControl.setNoStore(true);
        return cacheControl;
    }
}
