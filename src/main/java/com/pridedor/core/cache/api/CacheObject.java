package com.pridedor.core.cache.api;

/**
 * Wraps a cached value so that "no value" (null) can be cached too.
 */
public class CacheObject<T> {
    private final T value;

    public CacheObject(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
