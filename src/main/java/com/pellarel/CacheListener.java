package com.pellarel;

/**
 * Hears every status change of an item in a cache.
 */
public interface CacheListener {
    void onStatusChange(String uri, CacheStatus status);
}
