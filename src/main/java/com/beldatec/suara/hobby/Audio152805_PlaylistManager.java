/*
 * Runs playlist work (loading from a file, expanding with tracks from string-array resources, and
 * saving) one intent at a time on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, so other components can query progress through readStatus and the isLoading,
 * isSaving and isExpanding helpers. The static currentPlaylist links the steps: a load sets it, an
 * expand reads and replaces it, and a save writes it out. Cancellation comes in through
 * onStartCommand on the main thread and flags the loader and expander that the worker is using.
 */
package com.beldatec.suara.hobby;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio152805_PlaylistManager extends IntentService {
    private static final String packagePrefix = "com.beldatec.suara.hobby.Audio152805.PlaylistManager.";
    /**
     * Extra keys use this shorter prefix rather than packagePrefix, so senders and receivers must
     * use these exact constants.
     */
    private static final String extraPrefix = "com.beldatec.suara.hobby.PlaylistManager.extra.";
    private static final String LOAD_ACTION = packagePrefix + "action.LOAD";
    private static final String EXPAND_ACTION = packagePrefix + "action.EXPAND";
    private static final String SAVE_ACTION = packagePrefix + "action.SAVE";
    private static final String CANCEL_ACTION = packagePrefix + "action.CANCEL";
    private static final String PLAYLIST_LOADED_BROADCAST = packagePrefix + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = packagePrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = packagePrefix + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = packagePrefix + "broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST = packagePrefix + "broadcast.ERROR";
    private static final String FILENAME_EXTRA = extraPrefix + "FILENAME";
    private static final String PLAYLIST_ID_EXTRA = extraPrefix + "PLAYLIST_ID";
    private static final String STATUS_EXTRA = extraPrefix + "STATUS";
    private static final String FILES_RES_ID_EXTRA = extraPrefix + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA = extraPrefix + "TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA = extraPrefix + "DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA = extraPrefix + "TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA = extraPrefix + "SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS_EXTRA = extraPrefix + "MAX_AGE_MILLISECS";
    private static final String SHARED_PREFS_FILENAME = "com.beldatec.suara.hobby.Audio152805.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Nothing in this class resets the flag once it is set, so any LOAD or EXPAND that this same
     * instance handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;

    private static Playlist currentPlaylist; // the playlist loaded or expanded most recently

    public Audio152805_PlaylistManager() {
        super("Audio152805_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent buildLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null,ctx, Audio152805_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    public static String getPackagePrefix() {
        return packagePrefix;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. In this class, only saveStatus writes the
     * value, and it always stores an enum name, so valueOf gets a valid constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand may be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone, so a write in progress is not marked cancelled.
        // Loaders that are reading or writing in any other status are cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isReading() || loader.isWriting()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect even
        // while onHandleIntent is busy with earlier work. The intent is still passed to super,
        // where onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            // LOADING is stored first, so other components see progress before the file is
            // touched.
            updateStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            // When the extra is missing, the default max age is 86,400,000 ms (24 hours).
            // buildLoadIntent always passes 0, which disables the check.
            long millisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, millisecs);
            // Cancellation is checked after the load finishes, so a playlist read while a cancel
            // arrived is discarded and never becomes currentPlaylist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent successIntent = new Intent();
                    successIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    successIntent.putExtra(FILENAME_EXTRA, filename);
                    successIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                    broadcastManager.sendBroadcast(successIntent);
                }
            } else {
                Intent errorIntent = new Intent();
                errorIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status that loadPlaylist left behind: STALE, NOT_FOUND or
                // ERROR_LOADING. It stays LOADING if the loader was cancelled or failed without
                // throwing.
                errorIntent.putExtra(STATUS_EXTRA, status.name());
                errorIntent.putExtra(FILENAME_EXTRA, filename);
                broadcastManager.sendBroadcast(errorIntent);
            }
        } else if (EXPAND_ACTION.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            // Expanding needs a playlist already loaded or expanded by an earlier intent.
            // Otherwise ERROR_EXPANDING is broadcast with neither extra.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // The four resource ids default to 0 when missing. All four must name string arrays
            // for getStringArray to succeed.
            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            String filename = intent.getStringExtra(FILENAME_EXTRA);
            boolean saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
            // An empty filename turns off the follow-up save. A missing (null) filename keeps the
            // flag, and savePlaylist then reports ERROR_SAVING.
            if ("".equals(filename))
                saveAfterExpanding = false;
            Playlist newPlaylist = null;
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The new expander replaces the field so that onStartCommand and onDestroy can
                    // cancel this expansion. It copies the playlist metadata before the tracks are
                    // added.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.category = playlist.category;
                        expander.author = playlist.author;
                        expander.version = playlist.version;
                        newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).expand();
                    }
                }
            }
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the source playlist here, before currentPlaylist is replaced
                // by the expanded one below.
                AudioService.onPlaylistExpanded(playlist);
                if (newPlaylist != null) {
                    Intent successIntent = new Intent();
                    successIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newPlaylist;
                    successIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                    broadcastManager.sendBroadcast(successIntent);
                }
                // The save runs only after the EXPANDED broadcast, so receivers see the expansion
                // first and a save result afterwards.
                if (saveAfterExpanding)
                    savePlaylist(newPlaylist, filename);
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (SAVE_ACTION.equals(action)) {
            updateStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds. A null playlist or an empty filename ends in
            // ERROR_SAVING.
            savePlaylist(Audio152805_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(FILENAME_EXTRA));
        } else if (CANCEL_ACTION.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    private Playlist loadPlaylist(String filename, long millisecs) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, and loader.timestamp is compared with it.
                // Example: loadTime 1,000,000 and timestamp 900,000 give diff 100,000, which is
                // fresh under the 86,400,000 default. A timestamp later than loadTime gives a
                // negative diff and is treated as stale.
                long loadTime = System.currentTimeMillis();
                loader.open(this, filename);
                // When the loader reports cancelled or failed, no status is set here and null is
                // returned, so the status stays LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long diff = loadTime - loader.timestamp;
                    if (millisecs > 0L && (diff < 0L || diff > millisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    Playlist playlist = loader.read(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, kept apart from other I/O errors that
                // become ERROR_LOADING.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            try {
                // The loader field is replaced with one that wraps the playlist, so onDestroy sees
                // SAVING and leaves this write alone.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    ok = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        // Any path that does not reach SAVED ends here: a null playlist, a null or empty filename,
        // or an IOException.
        if (!ok) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the in-memory field, which broadcasts read, and the persisted copy, which readStatus
     * reads from other components.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent successIntent = new Intent();
        successIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        successIntent.addCategory(Intent.CATEGORY_DEFAULT);
        successIntent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(successIntent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is already stored when
                // updateStatus returns and a following readStatus sees it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR_BROADCAST);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell failures apart only by this status name, because every failure shares
        // the same action. The filename and playlist id are added only when known.
        errorIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        if (playlistId != null)
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

}
