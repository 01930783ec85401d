/*
 * Builds in-memory caches on Guava: getCache wraps a LoadingCache that expires entries a fixed
 * time after they are written, and getCachedReference holds one lazily loaded value in an
 * AtomicReference that reset clears. Nothing is shared between caches; each call makes a new one.
 */
package com.pridedor.platform.jira.cache;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.base.Suppliers;
import com.pridedor.platform.api.cache.CacheExpirationPolicyBuilder;
import com.pridedor.platform.api.cache.ObjectCache;
import com.pridedor.platform.api.cache.ObjectCacheFactory;
import com.pridedor.platform.api.cache.ValueCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * The plug-in's caches, kept in this node's memory.
 */
@Component
public class JiraObjectCacheFactory implements ObjectCacheFactory {
    @Override
    public <K, V> ObjectCache<K, V> getCache(String name, ObjectCache.CacheLoader<K, V> loader, CacheExpirationPolicyBuilder expiration) {
        // Expiry counts from the write or load, not from the last read, so with minutes(10) a
        // value read every minute still reloads ten minutes after it was loaded.
        LoadingCache<K, V> cache = CacheBuilder.newBuilder()
                .expireAfterWrite(expiration.getDuration(), expiration.getUnit())
                .build(new CacheLoader<K, V>() {
                    @Override
                    public V load(K key) {
                        return loader.load(key);
                    }
                });
        return new ObjectCache<K, V>() {
            @Override
            public V get(K key) {
                // Loads through the loader on a miss; a null from the loader makes Guava throw,
                // and an exception from the loader comes out unchecked.
                return cache.getUnchecked(key);
            }

            @Override
            public void put(K key, V value) {
                cache.put(key, value);
            }

            @Override
            public void remove(K key) {
                cache.invalidate(key);
            }

            @Override
            public void removeAll() {
                cache.invalidateAll();
            }

            @Override
            public Collection<K> getKeys() {
                // Copies the keys so the caller gets a snapshot that later loads, removals or
                // expiry do not change.
                return new ArrayList<>(cache.asMap().keySet());
            }
        };
    }

    @Override
    public <V> ValueCache<V> getCachedReference(Class<?> owner, String name, ObjectCache.ValueLoader<V> loader) {
        AtomicReference<Supplier<V>> value = new AtomicReference<>();
        return new ValueCache<V>() {
            @Override
            public V get() {
                // The first get after creation or reset installs a memoized supplier; the loader
                // runs on that supplier's first get, and its result is kept until reset. A retried
                // update only builds another lazy supplier that is dropped, not another load.
                return value.updateAndGet(current -> current != null ? current : memoize(loader)).get();
            }

            @Override
            public void reset() {
                value.set(null);
            }
        };
    }

    private static <V> Supplier<V> memoize(ObjectCache.ValueLoader<V> loader) {
        return Suppliers.memoize(loader::get)::get;
    }
}
