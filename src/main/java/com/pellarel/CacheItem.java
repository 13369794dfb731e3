package com.pellarel;

/**
 * One item of the cache. downloaded is the flag that marks its file as cached.
 */
public class CacheItem {
    public String path = "";
    public CacheStatus status = CacheStatus.NONE;
    public int length;
    public boolean downloaded;

    /**
     * The item of an uri the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
