package com.pridedor.platform.api.cache;

/**
 * Creates the plug-in's caches by name.
 */
public interface ObjectCacheFactory {
    <K, V> ObjectCache<K, V> getCache(String name, ObjectCache.CacheLoader<K, V> loader, CacheExpirationPolicyBuilder expiration);

    <V> ValueCache<V> getCachedReference(Class<?> owner, String name, ObjectCache.ValueLoader<V> loader);
}
