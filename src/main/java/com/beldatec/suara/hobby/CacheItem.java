/*
 * Holds the state of one cached download: its file, whether it is complete, its priority and its
 * CacheState. copy duplicates all fields into a new item, and a shared instance serves as the
 * empty item.
 */
package com.beldatec.suara.hobby;

/** One entry of an AudioCacheMap: a URL and its local file */
public class CacheItem {

    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * Shared by every caller of empty(), so its fields must not be changed.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The file is fully downloaded */
    public boolean complete;
    /** Name of the cached file */
    public String fileName;
    public CacheState state = CacheState.NONE;
    public int priority;
    /** Absolute path of the cached file */
    String path;

    /** A non-null "no item" */
    public static CacheItem empty() {
        return EMPTY;
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.complete = complete;
        item.fileName = fileName;
        item.state = state;
        item.priority = priority;
        item.path = path;
        return item;
    }
}
