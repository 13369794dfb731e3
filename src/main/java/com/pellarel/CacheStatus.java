package com.pellarel;

/**
 * The states of a cached item. Broadcasts carry them by name.
 */
public enum CacheStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
