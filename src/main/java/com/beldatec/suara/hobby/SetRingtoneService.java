/*
 * Runs one request at a time on the IntentService worker thread. It reads the item, folder and
 * sound type from the intent extras and opens the sound from the app's assets, from the audio
 * cache when a copy is already on disk, or over HTTP. store() then copies the sound into the
 * public folder for that type and registers it in the MediaStore. The resulting content uri
 * becomes the default sound of the type through RingtoneManager. Every non-null request is
 * answered with one local broadcast, RINGTONE_SET on success and ERROR otherwise.
 */
package com.beldatec.suara.hobby;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore with the matching IS_* flag and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix shared by the extra keys this service reads and by the actions of the broadcasts it
     * sends.
     */
    private static final String PREFIX = "com.beldatec.suara.hobby.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no answer broadcast at all.
        if (intent == null) return;
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra the sound becomes the phone ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and turns to RINGTONE_SET only after the default has been set, so any
        // exception leaves the failure answer.
        String result = "ERROR";
        HttpURLConnection connection = null;
        try {
            // Live items have nothing to copy and take the same ERROR path as a missing item or
            // uri.
            if (item == null || item.uri == null || item.type.isLive()) throw new IOException("Not a sound file");
            InputStream in;
            // An asset path is folder/uri when a non-empty folder extra is given, else the uri
            // alone; folder "x" and uri "a.mp3" open "x/a.mp3".
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                // A url track is read from its cached copy when the map lists it as cached and the
                // file still exists, which avoids a download.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                File cached = (cache != null && cache.isCached(item.uri)) ? new File(cache.getItemPath(item.uri)) : null;
                if (cached != null && cached.exists()) {
                    in = new FileInputStream(cached);
                } else {
                    // Otherwise it is fetched over HTTP; the connection is kept so the finally
                    // block can disconnect it after success and failure alike.
                    connection = (HttpURLConnection) new URL(item.uri).openConnection();
                    // Allows 15 s to connect and 30 s between reads, so a dead server ends in
                    // ERROR rather than holding the worker thread.
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(30000);
                    in = connection.getInputStream();
                }
            }
            // The source stream is closed here whatever store() does; store() closes only the
            // output it writes.
            try (InputStream source = in) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, store(source, item, type));
            }
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        // The action is PREFIX plus RINGTONE_SET or ERROR, sent in the default category so
        // receivers filtering on that category match.
        Intent answer = new Intent(PREFIX + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** Writes the sound into the public folder of its type and returns its MediaStore uri */
    private Uri store(InputStream in, AudioItem item, int type) throws IOException {
        // The file name comes from the uri without query or fragment; "x/Song.mp3?a=1" gives
        // "Song.mp3".
        String name = item.uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        // The extension, dot included, is kept from that name, while the base name is replaced by
        // the title.
        int dot = name.lastIndexOf('.');
        String title = (item.title != null && item.title.length() > 0) ? item.title : name;
        // Characters other than letters, digits, space, dot, underscore and dash become
        // underscores; title "Rock/Roll!" with name "a.mp3" gives "Rock_Roll_.mp3".
        String fileName = title.replaceAll("[^A-Za-z0-9 ._-]", "_") + (dot >= 0 ? name.substring(dot) : "");
        // Alarm and notification types get their own folders; every other type value lands in
        // Ringtones.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        String mime = URLConnection.guessContentTypeFromName(fileName);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
        // For each of the three known types exactly one IS_* flag is true, and the row is never
        // marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The MediaStore owns the public folders: it makes the file, the app writes it
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            // RELATIVE_PATH places the new file in the public folder of its type, for example
            // Ringtones/.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            uri = resolver.insert(table, values);
            if (uri == null) throw new IOException("MediaStore refused " + fileName);
            // copy() fails with an IOException when the resolver gives no output stream.
            copy(in, resolver.openOutputStream(uri));
        } else {
            // Before Q the app writes the public folder itself and then hands the MediaStore the
            // file's path through DATA.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
            File target = new File(dir, fileName);
            // A file of the same name in that folder is overwritten.
            copy(in, new FileOutputStream(target));
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            // A file that the MediaStore already lists gets its row updated, not a second row
            uri = null;
            // Looks the row up by absolute path; the first match's _ID becomes the item uri.
            try (Cursor cursor = resolver.query(table, new String[]{BaseColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()}, null)) {
                if (cursor != null && cursor.moveToFirst()) uri = ContentUris.withAppendedId(table, cursor.getLong(0));
            }
            if (uri != null) {
                resolver.update(uri, values, null, null);
            } else {
                uri = resolver.insert(table, values);
            }
            // Only the insert branch can leave uri null here.
            if (uri == null) throw new IOException("MediaStore refused " + target);
        }
        return uri;
    }

    /**
     * Copies until read reports the end, closing the output even when a write fails; the input
     * stays open for the caller to close.
     */
    private static void copy(InputStream in, OutputStream target) throws IOException {
        if (target == null) throw new IOException("No file to write");
        try (OutputStream out = target) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }
}
