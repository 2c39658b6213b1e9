/*
 * Marks one cached URL as downloaded in a named cache file and saves that file. The map used is
 * the registered one, or else the one read from disk, or else a new empty map. It then broadcasts
 * SAVED or ERROR with the key; on success it adds the path and the autoplay details from the
 * request.
 */
package com.beldatec.suara.hobby;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks a finished download complete in a cache file other than the current one, and saves
 * that file. Started in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.beldatec.suara.hobby.extra.";
    static final String ACTION_SET_DOWNLOADED = "com.beldatec.suara.hobby.AudioCacheUpdater.action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The foreground notification is shared with AudioCacheSaver and uses the same id.
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.notification(this));
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent or any other action is ignored, and no broadcast is sent.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // A registered map is changed in memory too, so its status listener is told and later
            // saves include the change.
            if (map == null) map = AudioCacheLoader.readMap(this, filename);
            if (map == null) map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // If the map is full and the key is new, creating the item evicts the oldest one and
            // deletes its file. With a null key all three setters return early and the file is
            // saved unchanged, still as SAVED.
            map.setItemPath(key, path);
            map.setItemComplete(key, true);
            map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Saving goes through the temporary file and rename, so a failure leaves the previous
            // file untouched.
            AudioCacheSaver.writeMap(this, filename, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent answer = new Intent("com.beldatec.suara.hobby.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA + "KEY", key);
        // Only a successful save carries the path and autoplay data, so a receiver should not
        // start playback on ERROR.
        if ("SAVED".equals(result)) {
            answer.putExtra(EXTRA + "PATH", path);
            answer.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The autoplay PendingIntent is copied to the answer only when the request carried
            // one.
            PendingIntent autoplay = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplay != null) answer.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
