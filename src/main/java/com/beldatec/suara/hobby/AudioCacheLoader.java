/*
 * Loads one cache file on a background worker and reports the outcome as a local broadcast.
 * Requests arrive as intents carrying the file name, and the file's map is read with readMap. A
 * found map is registered with AudioCacheService, and then an action ending in LOADED,
 * FILE_NOT_FOUND or ERROR goes out. The answer echoes the file name and the MERGE_AND_DELETE flag,
 * so the receiver can act without keeping its own record of the request.
 */
package com.beldatec.suara.hobby;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file into an AudioCacheMap and registers it with AudioCacheService. An
 * IntentService, so requests are handled one at a time and in order.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.beldatec.suara.hobby.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The map stored in the app-private file, or null when there is no such file */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        // getFileStreamPath resolves the name in the app's private files directory.
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) return null;
        // The map has the default size and no delete listener. A file with more items than that
        // size evicts its oldest items while it is read, and their audio files are still deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        // The stream is closed even when read throws, and the IOException then reaches the caller.
        try (InputStream in = new FileInputStream(file)) {
            map.read(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null when the system restarts the service, and then nothing is loaded
        // or broadcast.
        if (intent == null) return;
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            AudioCacheMap map = readMap(this, filename);
            if (map == null) {
                result = "FILE_NOT_FOUND";
            } else {
                AudioCacheService.registerCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent answer = new Intent("com.beldatec.suara.hobby.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA + "FILENAME", filename);
        // The flag defaults to false when the request did not set it.
        answer.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        // The broadcast stays inside the app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
