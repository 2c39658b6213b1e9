/*
 * Saves a cache map that AudioCacheService already holds in memory to its file, and broadcasts
 * SAVED or ERROR with the file name. The service enters the foreground before each request is
 * queued. notification and writeMap are shared with AudioCacheUpdater.
 */
package com.beldatec.suara.hobby;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes a registered AudioCacheMap to its cache file. Started in the foreground. */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA = "com.beldatec.suara.hobby.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache file services, on AudioCacheService's channel */
    static Notification notification(Context context) {
        // The channel id is "audio_cache", and the notification is ongoing so the user cannot
        // swipe it away while the service runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }

    /** Writes the map to the app-private file, replacing it only once it is complete */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        File temp = new File(file.getPath() + ".tmp");
        // The temporary file sits beside the target, so the rename stays within one directory and
        // a failed write leaves the old file in place.
        try (OutputStream out = new FileOutputStream(temp)) {
            map.write(out);
        }
        // The rename replaces any existing file. If it fails, the temporary file is removed and
        // the caller gets an IOException.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Cannot replace " + file);
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // startForeground runs before super.onStart queues the intent, so the service is in the
        // foreground before work begins. Each start reuses the same notification id.
        startForeground(R.id.audio_cache_file_notification, notification(this));
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // Only a registered map is saved; this service never reads the file from disk.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR covers both a file name with no registered map and a failed write.
        String result = "ERROR";
        if (map != null) {
            try {
                writeMap(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent("com.beldatec.suara.hobby.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
