/*
 * Runs an Android service that keeps one active audio cache map tied to a current file name and
 * drives the loader, saver, downloader and updater services through intents. A static registry
 * maps file names to cache maps, so a loader or saver result can be matched back to the map it
 * belongs to. Four local broadcast receivers, registered in onCreate and unregistered in
 * onDestroy, react to those services' results. The receivers share the fields currentFilename,
 * loadingFilename, savingFilename, queuedFilename, pendingDownloads and activeJobs. These gate
 * repeated loads and saves of the same name and count the jobs that hold the foreground
 * notification. When the last counted download ends, the map is saved if lastChangeTime is newer
 * than lastSaveTime and the service leaves the foreground; every outcome is re-broadcast under
 * AudioCache actions.
 */
package com.beldatec.suara.hobby;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

//----------------------------------------------------------------------------------------------------------------------
/*
 * Audio Cache Service
 */
public class AudioCacheService extends Service implements CacheOperation
{
    //==================================================================================================================
    // Constants
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Exposes the 1024 capacity passed to each AudioCacheMap this class creates, both in onCreate
     * and in selectCacheFile for a file name with no registered map.
     */
    static int getDefaultCacheSize() { return DEFAULT_CACHE_SIZE; }

    /**
     * Names the private SharedPreferences file that keeps the not-found flags across process
     * restarts. markNotFound writes to it and isMarkedNotFound reads from it.
     */
    private static final String CACHESVC_PREFS_NAME = "AudioCacheService";
    private static final String CACHESVC_PREF_NOTFOUND_PREFIX = "notfound_";

    //------------------------------------------------------------------------------------------------------------------
    // Cache maps registry, by filename
    private static Map<String,AudioCacheMap> cacheMaps;

    //------------------------------------------------------------------------------------------------------------------
    // Static methods for retrieving cache maps
    @Nullable
    public static AudioCacheMap getCacheMap(@Nullable String filename)
    {
        // Returns null in three cases: the name is null or empty, nothing has been registered yet
        // so the registry is still null, or the name has no entry. selectCacheFile treats a null
        // result as the signal to create a fresh map and start loading it.
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps != null)
            {
                map = cacheMaps.get(filename);
            }
        }

        return map;
    }

    /**
     * Registers the map under filename, or unregisters the name when map is null; null or empty
     * names are ignored. The registry is a ConcurrentHashMap, created on first use, which does not
     * accept null values, so removal is a separate call rather than a put of null.
     */
    public static void registerCacheMap(@Nullable String filename, @Nullable AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null) { cacheMaps = new ConcurrentHashMap<>(); }
            if (cacheMaps != null)
            {
                if (map != null) { cacheMaps.put(filename, map); } else { cacheMaps.remove(filename); }
            }
        }
    }

    /**
     * Persists a flag so that later mergeAndDeleteFile calls skip this name. A null or empty name
     * writes nothing.
     */
    private static void markNotFound(@NonNull Context context, @Nullable String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            // Each not-found flag is stored under "notfound_" followed by
            // the file name.
            SharedPreferences prefs = context.getSharedPreferences(CACHESVC_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean(CACHESVC_PREF_NOTFOUND_PREFIX + filename, true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so isMarkedNotFound sees the flag immediately.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the same preferences file that markNotFound writes; mode 0 is the numeric value of
     * MODE_PRIVATE. Returns false for null or empty names and for any name never marked.
     */
    private static boolean isMarkedNotFound(@NonNull Context context, @Nullable String filename)
    {
        boolean notFound = false;

        if (filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(CACHESVC_PREFS_NAME, 0);
            if (prefs != null)
            {
                notFound = prefs.getBoolean(CACHESVC_PREF_NOTFOUND_PREFIX + filename, false);
            }
        }

        return notFound;
    }


    //------------------------------------------------------------------------------------------------------------------
    // Status listener
    private StatusListener statusListener;

    /**
     * Handles results from AudioCacheLoader, split into ordinary loads and merge-and-delete loads.
     * An ordinary LOADED result is applied only when its name still equals currentFilename; a late
     * result for a file the user has since left only clears loadingFilename. CANCELLED,
     * FILE_NOT_FOUND and ERROR for ordinary loads are acted on only when the name matches
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receiver_context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.beldatec.suara.hobby.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // loaded (or not loaded)
                String filename = intent.getStringExtra("com.beldatec.suara.hobby.extra.FILENAME");

                // An absent or empty FILENAME extra cannot be matched to anything, so the intent
                // is ignored. For an ordinary load of the current file, selectCacheFile(filename,
                // true) looks the map up again under that name. If that map is a different object
                // from the active map, it merges the active map into it, and then makes it
                // current.
                if (filename != null && filename.length() > 0)
                {
                    // is this a merge and cleanup?
                    boolean merge_and_delete = intent.getBooleanExtra("com.beldatec.suara.hobby.extra.MERGE_AND_DELETE", false);
                    if (merge_and_delete)
                    {
                        // just merging and cleanup, don't retain the loaded cache map
                        boolean not_found = false;
                        // The current file is never merged into itself. A name with no registered
                        // map does nothing here and leaves not_found false, so no LOADED broadcast
                        // is sent for it.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                        {
                            AudioCacheMap loaded_map = getCacheMap(filename);
                            if (loaded_map != null)
                            {
                                if (loaded_map != null)
                                {
                                    // Rewires the listeners so deletes and status changes on the
                                    // adopted map reach this service's broadcasts and change
                                    // timestamp.
                                    loaded_map.deleteListener = deleteListener;
                                    loaded_map.statusListener = cacheStatusListener;

                                    // merge loaded with possible unsaved items in current map
                                    if (loaded_map != cacheMap && cacheMap != null) { loaded_map.mergeFrom(cacheMap); }

                                    // The map loaded from disk, after receiving the active map's
                                    // items through mergeFrom, replaces cacheMap and is registered
                                    // under the current file name. The merged data therefore lives
                                    // in the loaded object from this point on.
                                    cacheMap = loaded_map;
                                    // this should already exist, but do it just to be certain
                                    registerCacheMap(currentFilename, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The file is deleted on a background
                                // FileDeleteTask, and the callback ignores the outcome.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    // delete file
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {
                                            // result is not used
                                        }
                                    });
                                    task.execute(path);
                                }

                                // mark as not found to keep on not accessing
                                markNotFound(AudioCacheService.this, filename);
                                // unregister
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                {
                                    // After this removal the name resolves to no map, so a later
                                    // selectCacheFile for it would create a fresh map and request
                                    // a load.
                                    cacheMaps.remove(filename);
                                }

                                // Set only when a registered map was found and merged; that is
                                // what triggers the change mark and the LOADED broadcast below.
                                not_found = true;
                            }
                        }

                        // Moving lastChangeTime forward makes hasUnsavedChanges true, so the next
                        // saveIfChanged writes the merged map under the current file name.
                        if (not_found)
                        {
                            // notify
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // is this still the selected map?
                        if (filename.equals(currentFilename))
                        {
                            // not a duplicate, not a map merge and cleanup - handle load
                            selectCacheFile(filename, true);

                            // allow starting another load
                            if (filename.equals(queuedFilename)) { queuedFilename = ""; }

                            // mark as change to trigger autosave of loaded file
                            lastChangeTime = System.currentTimeMillis();
                            // notify
                            broadcastLoaded(filename);

                            // startLoading refuses only the name held in loadingFilename, so
                            // clearing it allows this same file to be loaded again later.
                            loadingFilename = ""; // allow starting another load
                        }
                        else if (filename.equals(loadingFilename))
                        {
                            // A stale result for a file that is no longer selected is discarded.
                            // Only the loading gate is released, so that file can be requested
                            // again.
                            loadingFilename = ""; // allow starting another load
                        }
                    }
                }
            }
            else if ("com.beldatec.suara.hobby.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // cancelled
                String filename = intent.getStringExtra("com.beldatec.suara.hobby.extra.FILENAME");
                // Cancellation is reported only for the load this service is waiting on. Stale
                // cancellations are ignored and leave loadingFilename untouched.
                if (filename != null && filename.equals(loadingFilename))
                {
                    // notify
                    broadcastCancelled(filename);

                    loadingFilename = ""; // allow starting another load
                }
            }
            else if ("com.beldatec.suara.hobby.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // file not found
                String filename = intent.getStringExtra("com.beldatec.suara.hobby.extra.FILENAME");
                // For a merge-and-delete load, a missing file is recorded so mergeAndDeleteFile
                // will not request it again. loadingFilename is not involved, because
                // mergeAndDeleteFile never sets it.
                boolean merge_and_delete = intent.getBooleanExtra("com.beldatec.suara.hobby.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete)
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    // TODO show some kind of error notification
                    broadcastError();

                    loadingFilename = ""; // allow starting another load
                }
            }
            else if ("com.beldatec.suara.hobby.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // error
                String filename = intent.getStringExtra("com.beldatec.suara.hobby.extra.FILENAME");
                // Errors from merge-and-delete loads are dropped, so that file stays unmarked and
                // a later mergeAndDeleteFile call will try it again.
                boolean merge_and_delete = intent.getBooleanExtra("com.beldatec.suara.hobby.extra.MERGE_AND_DELETE", false);
                if (merge_and_delete)
                {
                    // do nothing yet
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    // TODO show some kind of error notification
                    broadcastError();

                    loadingFilename = ""; // allow starting another load
                }
            }
        }
    }

    /**
     * Handles outcomes from AudioCacheSaver for the name held in savingFilename. SAVED, CANCELLED
     * and ERROR all release the save gate and then start any load recorded in queuedFilename, so a
     * recorded load begins only after the awaited save ends. Only SAVED moves lastSaveTime
     * forward, so after a cancel or an error hasUnsavedChanges stays true and the next
     * saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receiver_context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.beldatec.suara.hobby.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // saved
                String filename = intent.getStringExtra("com.beldatec.suara.hobby.extra.FILENAME");
                // Results for other names are ignored. savingFilename holds a single name, because
                // startSavingCache overwrites it each time it starts a save.
                if (filename != null && filename.equals(savingFilename))
                {
                    // mark as saved
                    lastSaveTime = System.currentTimeMillis();
                    // notify
                    broadcastSaved(filename);

                    savingFilename = ""; // allow starting another save

                    // startLoading already clears queuedFilename when it starts that very name.
                    // The extra clear here covers the case where startLoading ignored the request
                    // because the same name was already loading.
                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.beldatec.suara.hobby.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // cancelled
                String filename = intent.getStringExtra("com.beldatec.suara.hobby.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so any changes still count as
                // unsaved.
                if (filename != null && filename.equals(savingFilename))
                {
                    // notify
                    broadcastCancelled(filename);

                    savingFilename = ""; // allow starting another save

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if ("com.beldatec.suara.hobby.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // error
                String filename = intent.getStringExtra("com.beldatec.suara.hobby.extra.FILENAME");
                // As with a cancel, a failed save leaves lastSaveTime unchanged, and the queued
                // load still starts afterwards.
                if (filename != null && filename.equals(savingFilename))
                {
                    // TODO show some kind of error notification
                    broadcastError();

                    savingFilename = ""; // allow starting another save

                    if (queuedFilename != null && queuedFilename.length() > 0)
                    {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Tracks FileDownloader broadcasts. Item status is updated only when the download's
     * AUDIO_CACHE_FILENAME equals currentFilename, or when the active map already has an item for
     * the URL. Terminal events for such a download remove it from pendingDownloads and decrement
     * activeJobs, and the one that reaches zero saves and leaves the foreground. A DOWNLOADED
     * event tagged with another file name is also forwarded to AudioCacheUpdater under that name.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receiver_context, Intent intent)
        {
            String action = intent.getAction();
            boolean is_dl_current = false;

            String dl_filename = intent.getStringExtra("com.beldatec.suara.hobby.extra.AUDIO_CACHE_FILENAME");
            // A download requested while another file was current carries that older name, so
            // is_dl_current is false for it even when the URL is in the active map.
            if (dl_filename != null && dl_filename.equals(currentFilename)) { is_dl_current = true; }

            if ("com.beldatec.suara.hobby.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // new download started
                String url = intent.getStringExtra("com.beldatec.suara.hobby.extra.FROM_URI");
                // DOWNLOADING also adds the URL to pendingDownloads, so later startDownload calls
                // for it return true without starting anything.
                if (url != null && url.length() > 0 && (is_dl_current || cacheMap.hasItem(url)))
                {
                    String path = intent.getStringExtra("com.beldatec.suara.hobby.extra.TO_PATH");
                    cacheMap.setItemStatus(url, CacheItem.CacheState.DOWNLOADING);

                    // add to pending
                    addPendingDownload(url);

                    // notify
                    broadcastDownloading(url, path);
                }
            }

            if ("com.beldatec.suara.hobby.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // download completed
                String url = intent.getStringExtra("com.beldatec.suara.hobby.extra.FROM_URI");
                if (url != null && url.length() > 0)
                {
                    // avoid storing cached files that have not been added to cache still
                    if (is_dl_current || cacheMap.hasItem(url))
                    {
                        // Captured before the URL is removed from pendingDownloads below; read
                        // after the removal, isPendingDownload would be false and activeJobs would
                        // not be decremented.
                        boolean is_pending_download = is_dl_current || isPendingDownload(url);
                        String path = intent.getStringExtra("com.beldatec.suara.hobby.extra.TO_PATH");

                        // Marked complete before the status changes, so a listener reacting to the
                        // DOWNLOADED status already sees a complete item.
                        cacheMap.setItemComplete(url, true);
                        cacheMap.setItemStatus(url, CacheItem.CacheState.DOWNLOADED);

                        // If autoplay is needed
                        // A download for another cache file autoplays once, after the updater has saved it
                        boolean autoplay = intent.getBooleanExtra("com.beldatec.suara.hobby.extra.AUTOPLAY", false);
                        // Plays here only for the current file. For other files the extras,
                        // AUTOPLAY and AUTOPLAY_INTENT included, are copied into the updater
                        // intent below.
                        if (autoplay && is_dl_current)
                        {
                            PendingIntent playPendingIntent = intent.getParcelableExtra("com.beldatec.suara.hobby.extra.AUTOPLAY_INTENT");
                            if (playPendingIntent != null)
                            {
                                // A cancelled PendingIntent is skipped without affecting the rest
                                // of the completion handling.
                                try { playPendingIntent.send(); } catch(PendingIntent.CanceledException ex) {}
                            }
                        }

                        // remove from pending
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            // Nulling the empty set lets addPendingDownload create a new ArraySet
                            // on the next request.
                            if (pendingDownloads.isEmpty())
                            {
                                // allow releasing memory
                                pendingDownloads = null;
                            }
                        }

                        // notify
                        broadcastDownloaded(url, path);

                        // activeJobs is floored at zero, so terminal events beyond the number of
                        // started jobs cannot make it negative. Example: two downloads start and
                        // activeJobs is 2; the first DOWNLOADED leaves 1 and keeps the
                        // notification. The second brings it to 0, saves if changed, and calls
                        // stopForeground(true), which also removes the notification.
                        if (is_pending_download)
                        {
                            activeJobs--;
                            if (activeJobs <= 0)
                            {
                                activeJobs = 0;
                                // autosave this map if there are changes
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // handle for other cache files
                    if (!is_dl_current)
                    {
                        // Runs even when the URL is absent from the active map, so a file
                        // downloaded for a previously selected cache file can still be recorded in
                        // that file by the updater service.
                        String path = intent.getStringExtra("com.beldatec.suara.hobby.extra.TO_PATH");
                        if (dl_filename != null && !dl_filename.isEmpty() &&
                            url     != null && !url    .isEmpty() &&
                            path    != null && !path   .isEmpty())
                        {
                            // create intent for the updater
                            Intent updaterIntent = new Intent("com.beldatec.suara.hobby.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // Copies every original extra, then sets the cache file name and adds
                            // the URL under KEY and the path under PATH.
                            if (intent != null) { updaterIntent.putExtras(intent.getExtras()); }
                            updaterIntent.putExtra("com.beldatec.suara.hobby.extra.AUDIO_CACHE_FILENAME", dl_filename);
                            updaterIntent.putExtra("com.beldatec.suara.hobby.extra.KEY", url);
                            updaterIntent.putExtra("com.beldatec.suara.hobby.extra.PATH", path);

                            // start the updater service
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if ("com.beldatec.suara.hobby.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // download progress
                String url = intent.getStringExtra("com.beldatec.suara.hobby.extra.FROM_URI");
                if (url != null && url.length() > 0 && (is_dl_current || cacheMap.hasItem(url)))
                {
                    // Missing byte extras default to 0. The int casts below keep only the low 32
                    // bits, so sizes past Integer.MAX_VALUE do not map to the same numbers.
                    long progress_bytes = intent.getLongExtra("com.beldatec.suara.hobby.extra.PROGRESS_BYTES", 0);
                    long total_bytes = intent.getLongExtra("com.beldatec.suara.hobby.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.beldatec.suara.hobby.extra.TO_PATH");

                    // Only the last path segment is shown. Example: a TO_PATH of /x/a.mp3 gives
                    // lastSlashIdx 2 and the text a.mp3. A path with no slash of either kind is
                    // shown whole, and a path ending in a slash gives empty text.
                    String filename = "";
                    if (path != null)
                    {
                        filename = path;
                        // Split the path by forward or back slashes (depending on the filesystem)
                        int lastSlashIdx;
                        lastSlashIdx = filename.lastIndexOf('/');
                        if (lastSlashIdx < 0)
                        {
                            lastSlashIdx = filename.lastIndexOf('\\');
                        }
                        if (lastSlashIdx >= 0)
                        {
                            // Extract last part of path: filename
                            filename = filename.substring(lastSlashIdx + 1);
                        }
                    }

                    // The shared builder is changed and rebuilt on every progress event. notify
                    // uses the same id as startForeground, so the foreground notification is
                    // updated in place, and setOnlyAlertOnce keeps these updates from alerting
                    // again.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)total_bytes, (int)progress_bytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.beldatec.suara.hobby.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // download cancelled
                String url = intent.getStringExtra("com.beldatec.suara.hobby.extra.FROM_URI");
                if (url != null && url.length() > 0 && (is_dl_current || cacheMap.hasItem(url)))
                {
                    // Unlike DOWNLOADED, a cancel only sets the CANCELLED status and leaves the
                    // complete flag as it was.
                    cacheMap.setItemStatus(url, CacheItem.CacheState.CANCELLED);

                    // Read before the removal below, for the same reason as in the DOWNLOADED
                    // branch.
                    boolean is_pending_download = is_dl_current || isPendingDownload(url);
                    if (is_pending_download)
                    {
                        // remove from pending
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                            {
                                // allow releasing memory
                                pendingDownloads = null;
                            }
                        }

                        activeJobs--;
                        if (activeJobs <= 0)
                        {
                            activeJobs = 0;
                            // autosave this map if there are changes
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.beldatec.suara.hobby.FileDownloader.broadcast.ERROR".equals(action))
            {
                // download error
                String url = intent.getStringExtra("com.beldatec.suara.hobby.extra.FROM_URI");
                if (url != null && url.length() > 0 && (is_dl_current || cacheMap.hasItem(url)))
                {
                    cacheMap.setItemStatus(url, CacheItem.CacheState.ERROR);

                    // With a message, the ERROR broadcast carries the text in the FILE extra and
                    // has no ERROR_MESSAGE extra. broadcastErrorMessage, by contrast, sends the
                    // URL and the message separately.
                    String errmessage = intent.getStringExtra("com.beldatec.suara.hobby.extra.ERROR_MESSAGE");
                    if (errmessage != null && errmessage.length() > 0)
                    {
                        // notify, passing the message as the file extra
                        Intent banswer = new Intent();
                        banswer.setAction("com.beldatec.suara.hobby.AudioCache.broadcast.ERROR");
                        banswer.addCategory(Intent.CATEGORY_DEFAULT);
                        banswer.putExtra("com.beldatec.suara.hobby.extra.FILE", errmessage);
                        broadcastManager.sendBroadcast(banswer);
                    }
                    else
                    {
                        // notify
                        broadcastError();
                    }

                    boolean is_pending_download = is_dl_current || isPendingDownload(url);
                    if (is_pending_download)
                    {
                        // remove from pending
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                            {
                                // allow releasing memory
                                pendingDownloads = null;
                            }
                        }

                        activeJobs--;
                        if (activeJobs <= 0)
                        {
                            activeJobs = 0;
                            // autosave this map if there are changes
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, keyed by the URL in the KEY extra rather than by a cache
     * file name. SAVED may fire the autoplay PendingIntent and always rebroadcasts DOWNLOADED. For
     * all three outcomes, a URL still in pendingDownloads is removed and counted off activeJobs,
     * with the same autosave and stopForeground step as the downloader receiver. A URL that is not
     * pending leaves the counters alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context receiver_context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.beldatec.suara.hobby.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // cache item saved by the updater
                String url = intent.getStringExtra("com.beldatec.suara.hobby.extra.KEY");
                if (url != null && url.length() > 0)
                {
                    {
                        String path = intent.getStringExtra("com.beldatec.suara.hobby.extra.PATH");

                        // If autoplay is needed
                        boolean autoplay = intent.getBooleanExtra("com.beldatec.suara.hobby.extra.AUTOPLAY", false);
                        // AUTOPLAY and AUTOPLAY_INTENT are read from the updater's broadcast, not
                        // from any state kept in this service.
                        if (autoplay)
                        {
                            PendingIntent playPendingIntent = intent.getParcelableExtra("com.beldatec.suara.hobby.extra.AUTOPLAY_INTENT");
                            if (playPendingIntent != null)
                            {
                                try { playPendingIntent.send(); } catch(PendingIntent.CanceledException ex) {}
                            }
                        }

                        // A URL is still pending here when its DOWNLOADED event was tagged with
                        // another file and the active map had no such item. In that case the
                        // downloader receiver skipped the decrement, so the job is counted off
                        // here instead.
                        boolean is_pending = isPendingDownload(url);
                        if (is_pending)
                        {
                            // remove from pending
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty())
                                {
                                    // allow releasing memory
                                    pendingDownloads = null;
                                }
                            }

                            // notify
                            broadcastDownloaded(url, path);

                            activeJobs--;
                            if (activeJobs <= 0)
                            {
                                activeJobs = 0;
                                // autosave this map if there are changes
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                        else
                        {
                            // notify only
                            broadcastDownloaded(url, path);
                        }
                    }
                }
            }
            else if ("com.beldatec.suara.hobby.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // cancelled
                String url = intent.getStringExtra("com.beldatec.suara.hobby.extra.KEY");
                if (url != null && url.length() > 0)
                {
                    // Updater cancels and errors only release the pending slot and job count; they
                    // send no broadcast of their own.
                    boolean is_pending = isPendingDownload(url);
                    if (is_pending)
                    {
                        // remove from pending
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                            {
                                // allow releasing memory
                                pendingDownloads = null;
                            }
                        }

                        activeJobs--;
                        if (activeJobs <= 0)
                        {
                            activeJobs = 0;
                            // autosave this map if there are changes
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.beldatec.suara.hobby.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // error
                String url = intent.getStringExtra("com.beldatec.suara.hobby.extra.KEY");
                if (url != null && url.length() > 0)
                {
                    boolean is_pending = isPendingDownload(url);
                    if (is_pending)
                    {
                        // remove from pending
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty())
                            {
                                // allow releasing memory
                                pendingDownloads = null;
                            }
                        }

                        activeJobs--;
                        if (activeJobs <= 0)
                        {
                            activeJobs = 0;
                            // autosave this map if there are changes
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Member states
    private String currentFilename = "";
    /**
     * Name of the file whose ordinary load was last started. startLoading refuses that same name
     * while it is set, the loader receiver clears it when the load ends, and onCreate and
     * onDestroy reset it to "".
     */
    private String loadingFilename;
    /**
     * Name of the file whose save is awaited. startSavingCache refuses that same name while it is
     * set, and the saver receiver clears it on any outcome for that name.
     */
    private String savingFilename;
    /**
     * A file name to load once the awaited save ends, consumed by AudioCacheSaverReceiver.
     * startLoading and the loader receiver clear it when they handle that same name.
     */
    private String queuedFilename = "";
    /**
     * Wall-clock milliseconds of the last status change or load/merge. It is compared with
     * lastSaveTime, and equal values count as saved.
     */
    private long lastChangeTime;
    /**
     * Moved forward only when the saver reports SAVED, so cancelled or failed saves leave
     * hasUnsavedChanges true.
     */
    private long lastSaveTime;
    /**
     * Every broadcast this service sends or receives goes through this in-process manager, so it
     * reaches only receivers inside the app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created once and reused, so the content text and progress set on it persist between builds
     * until they are overwritten. startDownload clears the text before each new job.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of jobs holding the foreground notification. It rises once per
     * showForegroundNotification call and falls once per ended download that is counted, never
     * going below zero.
     */
    private int activeJobs;
    /**
     * The map every CacheOperation call delegates to. It is replaced on file selection and merges,
     * and set to null in onDestroy.
     */
    private AudioCacheMap cacheMap;

    /**
     * Each receiver is created and registered in onCreate only while its field is null, and the
     * field is nulled again after unregistering in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    //------------------------------------------------------------------------------------------------------------------
    // Pending files set, so another download request can be ignored quickly based on it being pending
    private Set<String> pendingDownloads;

    //------------------------------------------------------------------------------------------------------------------
    // Cache map delete listener (broadcasts deleted and error events)
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener()
    {
        // Called by a cache map after it tries to delete an item's file. Success is rebroadcast as
        // DELETED; failure becomes an ERROR broadcast with a localized message naming the path.
        @Override
        public void onDelete(String url, String path, boolean success)
        {
            if (success)
            {
                // notify
                broadcastDeleted(url, path);
            }
            else
            {
                // notify
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    //------------------------------------------------------------------------------------------------------------------
    // Handles 'take this cache map and save it' logic
    private void saveCurrentCache()
    {
        // Register current map with the previous filename
        registerCacheMap(currentFilename, cacheMap);

        // Save current map
        saveCache(currentFilename);
    }

    /**
     * Saves the active map under the given name, which can differ from currentFilename, as with an
     * explicit FILENAME in the SAVE_CACHE command.
     */
    private void saveCache(@Nullable String filename)
    {
        startSavingCache(filename, cacheMap);
    }

    /**
     * Does nothing for a null or empty name, a null map, or a name already being saved. A save of
     * a different name while one runs overwrites savingFilename, so the saver receiver then
     * accepts only the newer name's result.
     */
    private void startSavingCache(@Nullable String filename, @Nullable AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename))
        {
            // Save - but only if _another_ filename saving is not yet requested
            Intent saveCache = new Intent(this, AudioCacheSaver.class);

            // Save the cachemap to later retrieve for handling the save event in onReceive below
            registerCacheMap(filename, map);

            saveCache.putExtra("com.beldatec.suara.hobby.extra.FILENAME", filename);
            // Recorded before the saver is started, so the SAVED, CANCELLED or ERROR result for
            // this name is matched in AudioCacheSaverReceiver.
            savingFilename = filename;

            // On Android O and later, a service started this way must call startForeground soon
            // after it starts.
            ContextCompat.startForegroundService(this, saveCache);
        }
    }

    /**
     * Strictly greater, so equal timestamps count as saved. Example: a change at 1000 ms and a
     * save at 1200 ms give false; a later change at 1500 ms gives true.
     */
    private boolean hasUnsavedChanges()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Autosave entry used when activeJobs reaches zero and in onDestroy; it always targets
     * currentFilename and the active map.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            // autosave this map if there are changes
            System.currentTimeMillis();
            startSavingCache(currentFilename, cacheMap);
        }
    }

    /**
     * ArraySet keeps a small set compact, and adding a URL that is already present changes
     * nothing.
     */
    private void addPendingDownload(String url)
    {
        if (pendingDownloads == null) { pendingDownloads = new ArraySet<>(); }
        pendingDownloads.add(url);
    }

    /**
     * Returns false for a null URL or when no set exists. startDownload treats a true result as a
     * reason to skip the request entirely.
     */
    final boolean isPendingDownload(String url)
    {
        boolean pending = false;

        if (pendingDownloads != null && url != null)
        {
            if (pendingDownloads.contains(url)) { pending = true; }
        }

        return pending;
    }

    /**
     * Each call counts one job. Repeated startForeground calls with the same id only replace the
     * shown notification, so activeJobs alone tracks how many downloads hold the foreground.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeJobs++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Uses the audio_cache channel created in onCreate. The builder is ongoing and alerts only
     * once, and its title, icon and category are set once on first use.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Handles 'start selected a cache file' event
    private void selectCacheFile(@Nullable String filename, boolean loading)
    {
        // Lookup the cachemap for the filename
        AudioCacheMap map = getCacheMap(filename);
        // An unknown name gets a fresh map, registered before loading starts, so the loader's
        // result can later be found under the same name. When loading, it takes the items gathered
        // in the current map.
        if (map == null)
        {
            // The cachemap was not found, create a default/new one
            AudioCacheMap gathered = cacheMap;
            // The previous map was kept in gathered just above, because this line overwrites
            // cacheMap with an empty map of default size.
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            if (loading && gathered != null) { cacheMap.mergeFrom(gathered); }
            cacheMap.statusListener = cacheStatusListener;

            // Register the map with the filename
            registerCacheMap(filename, cacheMap);

            // Start loading the new file into cache
            startLoading(filename);
        }
        else
        {
            // The cachemap was found!
            // Handle cachemap linkage
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;

            // With loading true, the selected map absorbs the items of the map it replaces.
            // Otherwise the existing map is swapped in as it is, and the previous items stay in
            // the previous object; setCurrentFile registers and saves that object first when a
            // current file existed.
            if (loading && cacheMap != null) // TODO add confirmation for 'lost pending downloads'?
            {
                // Merge existing cache items and set current
                if (map != cacheMap)
                {
                    map.mergeFrom(cacheMap);
                }

                cacheMap = map;
            }
            else
            {
                // Replace with existing map
                cacheMap = map;
            }
        }

        // currentFilename is what LOADED results are compared against, and what new downloads and
        // cancels are tagged with.
        currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader as a plain started service, unlike the saver. It refuses only an
     * empty name or a repeat of the name in loadingFilename; another name starts at once and
     * overwrites loadingFilename.
     */
    final void startLoading(@Nullable String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            // start loading from disk if another file was not already requested for loading
            Intent loadCache = new Intent(this, AudioCacheLoader.class);
            loadCache.putExtra("com.beldatec.suara.hobby.extra.FILENAME", filename);

            loadingFilename = filename;
            startService(loadCache);

            // Drops the queue entry when that very name is being loaded now, so the saver receiver
            // will not load it a second time.
            if (filename.equals(queuedFilename))
            {
                queuedFilename = "";
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // CacheOperation interface implementation
    public void setPriority(@Nullable String key, int priority)
    {
        // These CacheOperation setters forward to the active map and do nothing when there is
        // none, as after onDestroy.
        if (cacheMap != null)
        {
            cacheMap.setPriority(key, priority);
        }
    }

    public void setPriorityStatus(@Nullable String key, int priority, @NonNull CacheItem.CacheState status)
    {
        if (cacheMap != null)
        {
            cacheMap.setPriorityStatus(key, priority, status);
        }
    }

    public void setItemStatus(@Nullable String key, @NonNull CacheItem.CacheState status)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemStatus(key, status);
        }
    }

    public void setItemComplete(@Nullable String key, boolean complete)
    {
        if (cacheMap != null)
        {
            cacheMap.setItemComplete(key, complete);
        }
    }

    /**
     * Same as startDownload with no overwrite, no autoplay and no autoplay intent, so an existing
     * cached file is reported instead of downloaded again.
     */
    public boolean enqueueDownload(@Nullable String url)
    {
        return startDownload(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when a cached file still exists (after an
     * ALREADY_IN_CACHE broadcast), or when a download was started. Returns false for an empty URL,
     * no active map, or downloads disallowed by CacheSettings. regardless skips only the
     * cached-file check, not the pending check.
     */
    public boolean startDownload(@Nullable String url, boolean regardless, boolean autoplay, @Nullable PendingIntent autoplayIntent)
    {
        boolean result = false;

        // Checked before everything else, so a repeat request needs no map or file access; a
        // pending URL returns true even when regardless is set.
        if (isPendingDownload(url)) { return true; }

        if (cacheMap != null && url != null && url.length() > 0)
        {
            // first check if it is already cached
            if (!regardless && cacheMap.isCached(url))
            {
                // A cached item whose file no longer exists falls through and is downloaded again.
                String path = cacheMap.getItemPath(url);
                File ifile = new File(path);

                if (ifile.exists())
                {
                    cacheMap.setItemStatus(url, CacheItem.CacheState.READY); // restore to the default status

                    // notify
                    broadcastAlreadyInCache(url, path);
                    return true;
                }
            }

            // check whether downloading is allowed
            if (CacheSettings.isDownloadAllowed())
            {
                // show the foreground notification for the new job
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());

                // set the status as queued, the actual downloader should change it as appropriate after.
                // it still cannot be removed from queue yet
                cacheMap.setItemStatus(url, CacheItem.CacheState.QUEUED);
                // create the cache dir
                String cache_dir = cacheMap.getCacheDirectory();
                File ifile = new File(cache_dir);
                // mkdirs returns false when the directory already exists, and that result is not
                // used.
                ifile.mkdirs();
                // ensure the path will be fine
                String cache_path = cacheMap.createTempPath(url);
                // set the actual cache item path to prepare for possible to be needed status query
                cacheMap.setItemPath(url, cache_path);

                // Start download process
                Intent audioDownloadIntent = new Intent(this, FileDownloader.class);
                audioDownloadIntent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", url);
                // TO_PATH is read back from the map rather than taken from cache_path, so it
                // matches what the map stored for the item.
                audioDownloadIntent.putExtra("com.beldatec.suara.hobby.extra.TO_PATH", cacheMap.getItemPath(url));
                audioDownloadIntent.putExtra("com.beldatec.suara.hobby.extra.ACCEPT_HEADER", "audio/*");
                audioDownloadIntent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY", autoplay);
                // Tags the download with the file that is current now. If the user switches files
                // before it ends, the receiver treats it as another file's download and hands it
                // to the updater.
                audioDownloadIntent.putExtra("com.beldatec.suara.hobby.extra.AUDIO_CACHE_FILENAME", currentFilename);

                audioDownloadIntent.putExtra("com.beldatec.suara.hobby.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) { audioDownloadIntent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY_INTENT", autoplayIntent); }

                // The downloader is always asked not to overwrite
                audioDownloadIntent.putExtra("com.beldatec.suara.hobby.extra.OVERWRITE", false);

                // This is important to avoid downloading HTML page items as binary files with audio extension.
                ArrayList<String> bad_content_types = new ArrayList<>();
                bad_content_types.add("text/html");
                audioDownloadIntent.putStringArrayListExtra("com.beldatec.suara.hobby.extra.UNACCEPTABLE_MIME_TYPES", bad_content_types);

                // Started as a plain service while this service holds the foreground through
                // showForegroundNotification above.
                startService(audioDownloadIntent);

                // add to pending
                addPendingDownload(url);

                // Marked pending only after the downloader has been started. The later DOWNLOADING
                // broadcast adds the URL again, and the set ignores the duplicate.
                result = true;
            }
        }

        return result;
    }

    /**
     * Cancel file download
     * @param key the download URL
     */
    public void cancelDownload(@Nullable String key)
    {
        // Only QUEUED or DOWNLOADING items send a cancel; for any other status nothing happens.
        // Any CANCELLED broadcast that follows is what releases the pending slot and the job count
        // in the downloader receiver.
        if (cacheMap != null && key != null && key.length() > 0)
        {
            CacheItem.CacheState status = cacheMap.getItemStatus(key);
            if (status == CacheItem.CacheState.QUEUED ||
                status == CacheItem.CacheState.DOWNLOADING)
            {
                Intent cancelintent = new Intent("com.beldatec.suara.hobby.FileDownloader.action.CANCEL", null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelintent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", key);
                cancelintent.putExtra("com.beldatec.suara.hobby.extra.TIMESTAMP", System.currentTimeMillis());
                // Carries the current file name, which matches what startDownload sent as long as
                // that file is still current.
                cancelintent.putExtra("com.beldatec.suara.hobby.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(cancelintent);
            }
        }
    }

    /**
     * Returns true whenever the item is cached and downloads are allowed, even though the file
     * delete runs later in the background and may fail. Returns false for no map, an empty key,
     * disallowed downloads, or an uncached item. A cached item with an empty path still returns
     * true and changes nothing.
     */
    public boolean deleteCacheItem(@Nullable String key)
    {
        boolean done = false;

        if (cacheMap != null && key != null && key.length() > 0)
        {
            // only delete when downloading is allowed
            if (CacheSettings.isDownloadAllowed())
            {
                // first check if it is already cached
                if (cacheMap.isCached(key))
                {
                    String path = cacheMap.getItemPath(key);
                    if (path != null && path.length() > 0)
                    {
                        File ifile = new File(path);

                        // A file that is already gone just resets the item right away. An existing
                        // file resets the item only in the callback, after the background delete
                        // succeeds.
                        if (ifile.exists())
                        {
                            // Try to remove file in background;
                            // On successful delete, a deleted notification is broadcast
                            final String url = key;
                            final String delpath = path;
                            final AudioCacheMap map = cacheMap;
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public void onResult(boolean ok) { if (ok)
                                {
                                    // The callback runs after the background delete, and it acts
                                    // on the map that held the item when the delete started.
                                    map.setItemComplete(url, false); // restore to the default status
                                    map.setItemStatus(url, CacheItem.CacheState.READY); // restore to the default status

                                    // notify
                                    broadcastDeleted(url, delpath);
                                } else
                                {
                                    // notify
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, delpath));
                                }
                            }});
                            task.execute(path);
                        }
                        else
                        {
                            cacheMap.setItemComplete(key, false); // restore to the default status
                            cacheMap.setItemStatus(key, CacheItem.CacheState.READY); // restore to the default status
                        }
                    }

                    done = true;
                }
            }
        }

        return done;
    }

    /**
     * This query helper and those after it return CacheItem.empty(), false or "" when no map is
     * active, rather than null.
     */
    @NonNull
    public CacheItem getCacheItem(@Nullable String key)
    {
        return cacheMap != null ? cacheMap.getCacheItem(key) : CacheItem.empty();
    }

    public boolean hasItem(@Nullable String key)
    {
        return cacheMap != null ? cacheMap.hasItem(key) : false;
    }

    public boolean isCached(@Nullable String key)
    {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    @NonNull
    public String getItemPath(@Nullable String key)
    {
        return cacheMap != null ? cacheMap.getItemPath(key) : "";
    }

    @NonNull
    public String getItemTempPath(@Nullable String key)
    {
        return cacheMap != null ? cacheMap.getItemTempPath(key) : "";
    }

    @NonNull
    public String getCacheDirectory()
    {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }


    //------------------------------------------------------------------------------------------------------------------
    // Cache status listener
    private CacheOperation.StatusListener cacheStatusListener = new CacheOperation.StatusListener()
    {
        // Each call marks unsaved changes, broadcasts STATUS_CHANGE with the state's enum name,
        // and forwards the change to statusListener when one is set.
        @Override
        public void onStatusChanged(@NonNull String key, @NonNull CacheItem.CacheState newStatus)
        {
            // mark as change
            lastChangeTime = System.currentTimeMillis();
            // notify
            broadcastStatusChange(key, newStatus);
            // pass along notification
            if (statusListener != null) { statusListener.onStatusChanged(key, newStatus); }
        }
    };

    //------------------------------------------------------------------------------------------------------------------
    // Broadcast methods
    // TODO include filename messages
    final void broadcastLoaded(@Nullable String filename)
    {
        // Notify of loaded filename
        Intent banswer = new Intent();
        banswer.setAction("com.beldatec.suara.hobby.AudioCache.broadcast.LOADED");
        // Every outgoing broadcast carries CATEGORY_DEFAULT, so a receiving filter must list that
        // category as well as the action to match.
        banswer.addCategory(Intent.CATEGORY_DEFAULT);
        banswer.putExtra("com.beldatec.suara.hobby.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(banswer);
    }

    private void broadcastSaved(@Nullable String filename)
    {
        // Notify of saved filename
        Intent banswer = new Intent();
        banswer.setAction("com.beldatec.suara.hobby.AudioCache.broadcast.SAVED");
        banswer.addCategory(Intent.CATEGORY_DEFAULT);
        banswer.putExtra("com.beldatec.suara.hobby.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(banswer);
    }

    private void broadcastStatusChange(@NonNull String key, @NonNull CacheItem.CacheState status)
    {
        // Notify of change
        Intent banswer = new Intent();
        banswer.setAction("com.beldatec.suara.hobby.AudioCache.broadcast.STATUS_CHANGE");
        banswer.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries the enum name, so a receiver can turn it back into a state with
        // CacheItem.CacheState.valueOf.
        banswer.putExtra("com.beldatec.suara.hobby.extra.STATUS", status.name());
        banswer.putExtra("com.beldatec.suara.hobby.extra.FILE", key);
        broadcastManager.sendBroadcast(banswer);
    }

    final void broadcastDownloaded(@Nullable String url, @Nullable String path)
    {
        // Notify of change
        Intent banswer = new Intent();
        banswer.setAction("com.beldatec.suara.hobby.AudioCache.broadcast.DOWNLOADED");
        banswer.addCategory(Intent.CATEGORY_DEFAULT);
        banswer.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", url);
        banswer.putExtra("com.beldatec.suara.hobby.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(banswer);
    }

    private void broadcastDownloading(@Nullable String url, @Nullable String path)
    {
        // Notify of change
        Intent banswer = new Intent();
        banswer.setAction("com.beldatec.suara.hobby.AudioCache.broadcast.DOWNLOADING");
        banswer.addCategory(Intent.CATEGORY_DEFAULT);
        banswer.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", url);
        banswer.putExtra("com.beldatec.suara.hobby.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(banswer);
    }

    private void broadcastAlreadyInCache(@Nullable String url, @Nullable String path)
    {
        // Notify of change
        Intent banswer = new Intent();
        banswer.setAction("com.beldatec.suara.hobby.AudioCache.broadcast.ALREADY_IN_CACHE");
        banswer.addCategory(Intent.CATEGORY_DEFAULT);
        banswer.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", url);
        banswer.putExtra("com.beldatec.suara.hobby.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(banswer);
    }

    final void broadcastCancelled(@Nullable String filename)
    {
        // Notify of cancelled filename
        Intent banswer = new Intent();
        banswer.setAction("com.beldatec.suara.hobby.AudioCache.broadcast.CANCELLED");
        banswer.addCategory(Intent.CATEGORY_DEFAULT);
        banswer.putExtra("com.beldatec.suara.hobby.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(banswer);
    }

    final void broadcastDeleted(@Nullable String url, @Nullable String path)
    {
        // Notify of change
        Intent banswer = new Intent();
        banswer.setAction("com.beldatec.suara.hobby.AudioCache.broadcast.DELETED");
        banswer.addCategory(Intent.CATEGORY_DEFAULT);
        banswer.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", url);
        banswer.putExtra("com.beldatec.suara.hobby.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(banswer);
    }

    final void broadcastError()
    {
        // Notify of error
        Intent banswer = new Intent();
        banswer.setAction("com.beldatec.suara.hobby.AudioCache.broadcast.ERROR");
        banswer.addCategory(Intent.CATEGORY_DEFAULT);
        // A plain error sends an empty FILE extra and no ERROR_MESSAGE, which is how it differs
        // from broadcastErrorMessage.
        banswer.putExtra("com.beldatec.suara.hobby.extra.FILE", "");
        broadcastManager.sendBroadcast(banswer);
    }

    final void broadcastErrorMessage(@Nullable String url, @Nullable String message)
    {
        // Notify of error with message
        Intent banswer = new Intent();
        banswer.setAction("com.beldatec.suara.hobby.AudioCache.broadcast.ERROR");
        banswer.addCategory(Intent.CATEGORY_DEFAULT);
        banswer.putExtra("com.beldatec.suara.hobby.extra.ERROR_MESSAGE", message);
        banswer.putExtra("com.beldatec.suara.hobby.extra.FILE", url);
        broadcastManager.sendBroadcast(banswer);
    }

    //-----------------------------------------------------------------------------------------------------------------------------
    // Service lifecycle methods
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns a new AudioServiceBinder around this instance for each bind.
        return new AudioServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtained first, because the receiver registrations below and every broadcast method
        // depend on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Create notification channel if necessary
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelName = getString(R.string.audio_manager_notification_channel);
            // Low importance with no badge, lights or vibration keeps the download progress
            // notification quiet; its id matches the one used by getNotificationBuilder.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Initial load always assigns the default map
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
        {
            // Until a file is selected, the service works on an unnamed default map. The first
            // setCurrentFile call merges it into that file's map.
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }
        this.cacheMap.statusListener = cacheStatusListener;

        // Register receivers
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.beldatec.suara.hobby.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.beldatec.suara.hobby.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.beldatec.suara.hobby.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.beldatec.suara.hobby.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.beldatec.suara.hobby.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.beldatec.suara.hobby.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.beldatec.suara.hobby.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.beldatec.suara.hobby.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.beldatec.suara.hobby.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.beldatec.suara.hobby.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.beldatec.suara.hobby.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.beldatec.suara.hobby.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.beldatec.suara.hobby.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.beldatec.suara.hobby.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.beldatec.suara.hobby.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // Unregister receivers
        if (downloaderReceiver != null)
        {
            // Receivers are removed before the autosave below, so the result of that save is never
            // received by this instance.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // autosave this map if there are changes
        saveIfChanged();

        if (this.cacheMap != null)
        {
            // Detaching the listeners stops a map that outlives the service in the static registry
            // from calling back into it.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_NOT_STICKY: the system does not recreate the service after killing it unless new
        // start intents are pending.
        int return_status = START_NOT_STICKY;

        // Dispatches on the action string. An action that matches none of the branches falls
        // through and just returns the status.
        String req = intent.getAction();
        if (req.equals("com.beldatec.suara.hobby.AudioCache.action.START"))
        {
            // For now, the service does nothing on start
        }
        else if (req.equals("com.beldatec.suara.hobby.AudioCache.action.SAVE_CACHE"))
        {
            // Save the cache using the filename provided
            // or if none is provided, the current filename as default

            String filename = intent.getStringExtra("com.beldatec.suara.hobby.extra.FILENAME");

            // An empty or missing FILENAME falls back to currentFilename. If both are empty,
            // saveCache ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            // This is a conditional save; skip if change didn't happen
            boolean only_if_changed = intent.getBooleanExtra("com.beldatec.suara.hobby.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED true skips the save unless lastChangeTime is newer than
            // lastSaveTime; false or absent saves unconditionally.
            if (!only_if_changed || hasUnsavedChanges())
            {
                // save
                saveCache(filename);
            }
        }
        else if (req.equals("com.beldatec.suara.hobby.AudioCache.action.LOAD_CACHE"))
        {
            // Start loading a cache using the filename provided
            // or if none is provided, the current filename as default

            String filename = intent.getStringExtra("com.beldatec.suara.hobby.extra.FILENAME");

            // Same fallback as SAVE_CACHE; an empty result makes startLoading do nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            startLoading(filename);
        }
        else if (req.equals("com.beldatec.suara.hobby.AudioCache.action.SET_ITEM"))
        {
            // no action taken
        }
        else if (req.equals("com.beldatec.suara.hobby.AudioCache.action.DOWNLOAD"))
        {
            // Download using the key provided

            String key = intent.getStringExtra("com.beldatec.suara.hobby.extra.FROM_URI");
            // OVERWRITE becomes startDownload's regardless flag, forcing a new download even when
            // a cached file exists.
            boolean overwrite = intent.getBooleanExtra("com.beldatec.suara.hobby.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.beldatec.suara.hobby.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.beldatec.suara.hobby.extra.AUTOPLAY_INTENT");

            // Allow service to be killed
            return_status = START_NOT_STICKY;

            // start the download
            startDownload(key, overwrite, autoplay, autoplayIntent);
        }
        else if (req.equals("com.beldatec.suara.hobby.AudioCache.action.DELETE"))
        {
            // Delete the cached file of an existing item given the key

            String key = intent.getStringExtra("com.beldatec.suara.hobby.extra.FROM_URI");

            // Allow service to be killed
            return_status = START_NOT_STICKY;

            // delete the cached file
            deleteCacheItem(key);
        }

        return return_status;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    //-----------------------------------------------------------------------------------------------------------------------------
    // Service commands
    public void setCurrentFile(String filename)
    {
        // Handle all filename changes:
        // Set the current cachemap per filename,
        // Initiate a save of the existing cachemap being replaced,
        // Initiate cache map retrieval

        // Only accept a valid file name not the same one
        if (filename.length() > 0)
        {
            // Without an active map, the name is simply selected, with no merge and no save.
            // Example: current file "a" with map A, switching to "b": A is registered under "a"
            // and saved, then "b" gets its registered map, or a fresh map that starts loading.
            if (cacheMap != null)
            {
                // Reselecting the current file changes nothing; no save or load is started.
                if (filename.equals(currentFilename))
                {
                    // not different, ignore
                    return;
                }

                // No current file yet: select and merge with the current map
                if (currentFilename == null || currentFilename.length() <= 0)
                {
                    // The first named file takes over the unnamed default map's items. No save is
                    // made, because there is no earlier name to save under.
                    selectCacheFile(filename, true);
                    return;
                }

                // Initiate save of the current map before switching
                saveCurrentCache();
            }

            // then handle cache map retrieval or creation below (will start items loading if so)

            //Set the current cachemap from a file and call to load items regardless of map being found or created
            selectCacheFile(filename, false);
        }
    }

    /**
     * Skips empty names, names already marked not found, and the current file. The load runs with
     * MERGE_AND_DELETE set and never touches loadingFilename, so it neither blocks nor is blocked
     * by an ordinary load. The loader receiver then merges the loaded map, deletes the file and
     * marks it not found.
     */
    public void mergeAndDeleteFile(String filename)
    {
        // Request a cache map merge with it and delete its cache file

        // Only accept a valid file name not the same one
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename))
        {
            // TODO: handle edge case when filename exists in the loading queue already?
            // start loading from disk for merging
            Intent loadCache = new Intent(this, AudioCacheLoader.class);
            loadCache.putExtra("com.beldatec.suara.hobby.extra.FILENAME", filename);
            loadCache.putExtra("com.beldatec.suara.hobby.extra.MERGE_AND_DELETE", true);

            startService(loadCache);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------------------
}
