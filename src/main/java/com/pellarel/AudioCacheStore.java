package com.pellarel;

/**
 * The calls of an audio cache: items kept by uri, each with a path, status, length and flag.
 */
public interface AudioCacheStore {
    String getCacheDirectory();

    CacheStatus getStatus(String uri);

    String getPath(String uri);

    String getItemName(String uri);

    String generatePath(String uri);

    void setItemLength(String uri, int length);

    void setItemStatus(String uri, CacheStatus status);

    void setItemLengthAndStatus(String uri, int length, CacheStatus status);

    void setItemPath(String uri, String path);

    void setItemFlag(String uri, boolean flag);

    boolean isCached(String uri);

    boolean hasItem(String uri);

    void setListener(CacheListener listener);

    CacheItem getItem(String uri);
}
