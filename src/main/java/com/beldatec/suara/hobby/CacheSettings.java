/*
 * Holds two process-wide switches for the download cache, read through static methods; they are
 * volatile so a change made on one thread is seen by the others.
 */
package com.beldatec.suara.hobby;

import android.os.Environment;

/** Whether the download cache may be used and downloads may start */
public final class CacheSettings {

    /** Caching is on */
    static volatile boolean cacheEnabled = true;
    /** Downloads may start */
    static volatile boolean downloadAllowed = true;

    private CacheSettings() {}

    /** Caching is on and the storage that holds the cache is available */
    public static boolean isCacheEnabled() {
        // Also false when external storage is not mounted, even with caching on.
        return cacheEnabled && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed() {
        return downloadAllowed;
    }
}
