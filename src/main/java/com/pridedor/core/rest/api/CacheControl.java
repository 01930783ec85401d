package com.pridedor.core.rest.api;

/**
 * Cache-Control headers for REST responses.
 */
public final class CacheControl {
    private CacheControl() {
    }

    /**
     * Answers that clients and proxies must neither store nor reuse.
     */
    public static javax.ws.rs.core.CacheControl never() {
        javax.ws.rs.core.CacheControl cacheControl = new javax.ws.rs.core.CacheControl();
        cacheControl.setNoStore(true);
        cacheControl.setNoCache(true);
        return cacheControl;
    }
}
