/*
 * Declares the contract of the download cache. Items are addressed by a string key, carry a
 * priority, a CacheState and a completion flag, and are filled by downloads that can be queued,
 * started, cancelled and deleted. StatusListener receives every change of an item's state.
 */
package com.beldatec.suara.hobby;

import android.app.PendingIntent;

/** Operations on the download cache, implemented by AudioCacheService */
public interface CacheOperation {

    /** Told of every status change of a cache item */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState newStatus);
    }

    void setPriority(String key, int priority);

    void setPriorityStatus(String key, int priority, CacheItem.CacheState status);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemComplete(String key, boolean complete);

    boolean enqueueDownload(String url);

    boolean startDownload(String url, boolean regardless, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String key);

    boolean deleteCacheItem(String key);

    CacheItem getCacheItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getItemTempPath(String key);

    String getCacheDirectory();
}
