package com.beldatec.suara.hobby;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each intent one at a time on a single worker thread. The current status is also written to
 * shared preferences so other components can read it through the static helpers without binding to
 * the service.
 */
public class Audio152819_PlaylistManager extends IntentService
{
    // <editor-fold desc="Constants">

    private static final String ACTION_PREFIX =
        "com.beldatec.suara.hobby.Audio152819.PlaylistManager.";

    private static final String EXTRA_PREFIX =
        "com.beldatec.suara.hobby.PlaylistManager.";

    private static final String PREFS_NAME =
        "com.beldatec.suara.hobby.Audio152819.PlaylistManager";

    //<editor-fold desc="Actions">

    /**
     * Action fired to cancel loading or expanding a playlist.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Action fired to expand a playlist, i.e., dress objects in a loaded playlist's
     * descriptive shell with file paths, titles, descriptions, and track types.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /**
     * Action fired to load a playlist from file.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    /**
     * Action fired to save a playlist to file.
     */
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // </editor-fold>

    //<editor-fold desc="Broadcast actions">

    /**
     * Broadcast action fired when a playlist has been saved.
     */
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast action fired when a playlist has been loaded.
     * The extra values FILENAME and PLAYLIST_ID are set to the instance values.
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast action fired when a playlist has been expanded.
     * The extra value PLAYLIST_ID is set to the instance value.
     */
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast action fired when a playlist has not been loaded. Possibly due
     * to a {@link java.io.FileNotFoundException}.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast action fired when an operation failed or was cancelled.
     */
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";


    // </editor-fold>

    //<editor-fold desc="Extra keys">

    /**
     * Name of the playlist file.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

    /**
     * Whether to save the playlist after expanding it.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Maximum age, in milliseconds, of a playlist file to load.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * Resource ID of a string array that holds file names to use
     * when expanding a loaded playlist.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

    /**
     * Resource ID of a string array that names titles to use when expanding
     * a loaded playlist.
     */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    /**
     * Resource ID of a string array that describes tracks to use when
     * expanding a loaded playlist.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

    /**
     * Resource ID of a string array that specifies track types to use when
     * expanding a loaded playlist.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    //</editor-fold>

    //<editor-fold desc="Extended information keys">

    /**
     * Playlist ID.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * The status of this intent service when the current broadcast was sent.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    //</editor-fold>

    //<editor-fold desc="Preference keys">

    /**
     * Key for holding the service status.
     */
    private static final String STATUS = "STATUS";

    //</editor-fold>

    // </editor-fold>

    // <editor-fold desc="Static methods">

    static Intent createLoadIntent(Context context, String filename)
    {
        // A max age of 0 turns off the staleness check in loadPlaylist, because it only tests age
        // when maxAge is above 0. Without this extra, onHandleIntent would default to one day.
        Intent intent = new Intent(Audio152819_PlaylistManager.ACTION_LOAD, null, context,
                Audio152819_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    // </editor-fold>

    // <editor-fold desc="Constructors">

    public Audio152819_PlaylistManager()
    {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio152819_PlaylistManager");
    }

    // </editor-fold>

    //<editor-fold desc="Instance fields">

    private LocalBroadcastManager broadcaster;

    // Holds state while we are loading or expanding a playlist on a background
    // thread. If we are being destroyed, use these to signal to the thread to exit.
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Current status, mirrored to the shared preferences.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set once a CANCEL intent has been received.
    private volatile boolean cancelled;

    /**
     * Static, so it outlives this service instance and is shared with callers of
     * getCurrentPlaylist. EXPAND reads the value that an earlier LOAD stored here.
     */
    private static Playlist currentPlaylist;

    //</editor-fold>

    //<editor-fold desc="Private utilities">

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns whether the stored status is LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper context)
    {
        // EXPANDING counts as both loading and saving, because an expand may end with a save.
        PlaylistStatus playlistStatus = Audio152819_PlaylistManager.readStatus(context);
        return ((playlistStatus == PlaylistStatus.LOADING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns whether the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (Audio152819_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns whether the stored status is SAVING or EXPANDING.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = Audio152819_PlaylistManager.readStatus(context);
        return ((playlistStatus == PlaylistStatus.SAVING) ||
                (playlistStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * If no status was ever written, this returns UNKNOWN. The stored string is passed to valueOf,
     * so it must be an exact PlaylistStatus name. writeStatus keeps that rule by storing
     * status.name().
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((null != prefs) &&
            prefs.contains(STATUS))
            playlistStatus =
                PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    private void writeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != sharedPreferences) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call from another component right
                // after setStatus sees the new value. Blocking is acceptable here because the
                // caller is the worker thread.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field, not a local, so onStartCommand and onDestroy can mark it cancelled
        // while open or read is running.
        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                // The time is taken before open, so the time spent opening is not counted as file
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() &&
                    !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Staleness applies only when maxAge is above 0. For example, with maxAge
                    // 86400000 (one day) and a timestamp two days old, age is 172800000, so the
                    // file is STALE and null is returned. A timestamp in the future gives a
                    // negative age and is also treated as stale.
                    if((0 < maxAge) &&
                       ((0 > age) || (age > maxAge))) {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.read(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before onHandleIntent updates currentPlaylist
                        // and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
            catch(FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    //</editor-fold>

    //<editor-fold desc="Playlist status temporal management">

    /**
     * Centralize all PlaylistStatus state changes so the state is always written to shared prefs.
     * @param status
     *      new playlist status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.writeStatus(STATUS, status);
    }

    //</editor-fold>

    //<editor-fold desc="Broadcasts">

    /**
     * Broadcast that the playlist was saved.
     * @param filename
     *      name of the saved playlist file
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The broadcast carries this.status at the moment it is sent, so callers must call setStatus
     * before this method. A null filename or tag is left out of the intent.
     */
    private void broadcastError(String filename, String playlistTag) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (null != playlistTag) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistTag);
        }
        broadcaster.sendBroadcast(intent);
    }

    //</editor-fold>

    //<editor-fold desc="Playlist save">

    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean isSaved = false;

        // A null or empty filename, or a null playlist, skips the write and falls through to
        // ERROR_SAVING below.
        if ((null != playlist) &&
            (null != filename) && (!"".equals(filename))) {
            this.setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from a LOAD. onDestroy does not cancel the loader
            // while the status is SAVING, so a save in progress is allowed to run to the end.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (null == this.loader) {
                isSaved = true;
            }
            else {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastSaved(filename);
                    isSaved = true;
                }
                catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Invalid arguments or a failed write.
        if (!isSaved) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    //</editor-fold>

    //<editor-fold desc="IntentService overrides">

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader is only cancelled when the status is not SAVING. The expander is cancelled
        // whenever it is still running or pending.
        if ((PlaylistStatus.SAVING != this.status) &&
                (null != this.loader) &&
                (this.loader.isReading() || this.loader.isWriting())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((null != this.expander) &&
            (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handle an intent. This will be handled on a separate thread.
     * @param intent
     *      the intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so readers see the operation
                // as started even if it fails at once.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if ((null == filename) || ("".equals(filename))) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                Playlist playlist = this.loadPlaylist(filename, maxAge);

                // Check for cancellation.
                if ((this.cancelled) ||
                    ((null != this.loader) &&
                     (this.loader.isCancelled())) ||
                    ((null != this.expander) &&
                     (this.expander.isCancelled())))
                {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                else if (null != playlist)
                {
                    if (null != playlist) {
                        Intent bcast = new Intent();
                        bcast.setAction(ACTION_PLAYLIST_LOADED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save the playlist as the current playlist.
                        Audio152819_PlaylistManager.currentPlaylist = playlist;

                        // Inform listeners that the playlist is loaded.
                        bcast.putExtra(EXTRA_FILENAME, filename);
                        bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        this.broadcaster.sendBroadcast(bcast);
                    }

                    return;
                }
                else {
                   // Inform listeners that the playlist could not be loaded.
                    Intent bcast = new Intent();
                    bcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                   // The status tells listeners why loading failed: NOT_FOUND, STALE or
                   // ERROR_LOADING. It stays LOADING if the loader failed without throwing.
                   bcast.putExtra(EXTRA_STATUS, this.status.name());
                   bcast.putExtra(EXTRA_FILENAME, filename);
                   this.broadcaster.sendBroadcast(bcast);

                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist already stored by a LOAD. Without one, the
                // request ends in ERROR_EXPANDING with no tag.
                Playlist plIn = Audio152819_PlaylistManager.currentPlaylist;
                if (null != plIn) {
                    final String tag = plIn.id;
                    Playlist plOut = null;
                    int filesResId = 0;
                    int titlesResId = 0;
                    int descriptionsResId = 0;
                    int typesResId = 0;
                    boolean saveAfterExpanding = false;
                    String filename = "";

                    // An absent resource ID extra gives 0, which is not a valid resource.
                    // getStringArray then throws Resources.NotFoundException, so all four IDs must
                    // be supplied.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving. A null filename still reads the flag,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = (("".equals(filename)) ?
                            false :
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Check for cancellation.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, plIn.id);
                        return;
                    }
                    // Expand the loaded playlist with the file paths, titles,
                    // descriptions, and track types from the resources.
                    else if (null != plIn) {
                        Resources resources = this.getResources();
                        if (null != resources) {
                            this.expander = new Playlist.PlaylistExpander(plIn.id, plIn.name);
                            if (null != this.expander) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // Copy the intro data from the current playlist.
                                this.expander.introFile = plIn.introFile;
                                this.expander.introTitle = plIn.introTitle;
                                this.expander.introDescription = plIn.introDescription;
                                this.expander.introType = plIn.introType;

                                plOut = this.expander.addTracks(filenames, titles, descriptions, types).expand();
                            }
                        }
                    }

                    if ((null != this.expander) &&
                        this.expander.isCancelled()) {
                        // Cancelled.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, tag);
                        return;
                    }
                    else if (null != plOut) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // This callback receives plIn and runs before currentPlaylist is replaced
                        // with plOut.
                        AudioService.onPlaylistExpanded(plIn);

                        Intent bcast = new Intent();
                        bcast.setAction(ACTION_PLAYLIST_EXPANDED);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save the playlist as the "current" playlist.
                        Audio152819_PlaylistManager.currentPlaylist = plOut;

                        bcast.putExtra(EXTRA_PLAYLIST_ID, plOut.id);
                        this.broadcaster.sendBroadcast(bcast);

                        // The status then moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING. The EXPANDED broadcast has already been sent by this
                        // point.
                        if (saveAfterExpanding) {
                            // Updates the status and broadcasts the result.
                            this.savePlaylist(plOut, filename);
                        }
                    }
                    else {
                        // Did not return a playlist!
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, tag);
                        return;
                    }
                }
                else {
                    // There is no current playlist.
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // SAVING is set even when the arguments are invalid. savePlaylist then moves it to
                // ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio152819_PlaylistManager.currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * This runs on the main thread as soon as the intent arrives, before it is queued. A CANCEL
     * can therefore reach a job that is still running, which onHandleIntent would only see after
     * that job ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL intent flags the running operation as cancelled and
        // stops the service.
        if ((null != intent) &&
            (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;

            if (null != this.loader) {
                // The loader is cancelled by setting its state directly. onDestroy uses the same
                // approach.
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (null != this.expander) {
                this.expander.cancel();
            }

            this.stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    //</editor-fold>
}
