/*
 * Holds per-uri cache items in a HashMap, creating an item the first time any setter names its
 * uri, while every getter answers an unknown uri with a fresh default item that is not stored.
 * Only setItemStatus notifies the listener; path, length and flag changes are silent.
 * writeToParcel and CREATOR copy every item field in one fixed order, so both must change
 * together, and the listener is not copied.
 */
package com.pellarel;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache itself: items kept by uri. A setter on an uri it does not hold adds the item.
 * It travels between the services as a Parcelable; its listener does not.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();
    /**
     * Package-private so AudioCacheSaver can iterate the entries directly when writing the save
     * file.
     */
    final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    private CacheItem item(String uri) {
        // The shared entry point of all setters: a created item starts with path "", status NONE,
        // length 0 and the flag off.
        return items.computeIfAbsent(uri, key -> new CacheItem());
    }

    @Override
    public String getCacheDirectory() {
        // Android points java.io.tmpdir at the app's cache directory.
        return new File(System.getProperty("java.io.tmpdir"), "AudioCache").getPath();
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getItemName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return name != null ? name : "";
    }

    /**
     * A path in the cache directory, named after the item, at which no file exists yet.
     */
    @Override
    public String generatePath(String uri) {
        String name = getItemName(uri);
        File file = new File(getCacheDirectory(), name);
        // Counts up until a free name is found: if a.mp3 and 1_a.mp3 both exist, the result is
        // 2_a.mp3 in the cache directory. Nothing is created here, so the path is free only at the
        // time of the check.
        for (int i = 1; file.exists(); i++) {
            file = new File(getCacheDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    @Override
    public void setItemLength(String uri, int length) {
        item(uri).length = length;
    }

    @Override
    public void setItemStatus(String uri, CacheStatus status) {
        item(uri).status = status;
        if (listener != null) {
            listener.onStatusChange(uri, status);
        }
    }

    @Override
    public void setItemLengthAndStatus(String uri, int length, CacheStatus status) {
        // Length goes in first, so a listener called by the status change already sees the new
        // length.
        setItemLength(uri, length);
        setItemStatus(uri, status);
    }

    @Override
    public void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setItemFlag(String uri, boolean flag) {
        item(uri).downloaded = flag;
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // The default item is not put into the map, so writing to the returned object changes
        // nothing and hasItem stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeString(item.status.name());
            dest.writeInt(item.length);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            // The count written first drives the loop; each item is read back in the order
            // writeToParcel wrote it, and the status name must be a CacheStatus constant or
            // valueOf throws.
            for (int count = source.readInt(); count > 0; count--) {
                CacheItem item = map.item(source.readString());
                item.path = source.readString();
                item.status = CacheStatus.valueOf(source.readString());
                item.length = source.readInt();
                item.downloaded = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
