package com.pridedor.platform.api.cache;

import java.util.Collection;

/**
 * A cache of values by key, filled by its loader on a miss. Values are never null: wrap a
 * nullable value (see CacheObject).
 */
public interface ObjectCache<K, V> {
    V get(K key);

    void put(K key, V value);

    void remove(K key);

    void removeAll();

    Collection<K> getKeys();

    interface CacheLoader<K, V> {
        V load(K key);
    }

    interface ValueLoader<V> {
        V get();
    }
}
