/*
 * Runs playlist load, expand and save requests one after another on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Progress is kept in a volatile status
 * field and also written to SharedPreferences, so the static readStatus, isLoading, isBusy and
 * isExpanding helpers can query it from any context. A load reads a file through PlaylistLoader
 * and can reject it as stale. An expand builds a new Playlist from currentPlaylist plus
 * string-array resources through PlaylistExpander, and can then chain into a save. A cancel
 * arrives through onStartCommand on the main thread, so it can flag loader and expander work while
 * onHandleIntent is still busy.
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

/**
 * The <code>PlaylistManager</code> performs background tasks of loading, expanding and saving
 * <code>Playlist</code>s in a separate thread, and broadcasts the results.
 */
public class Audio152811_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.beldatec.suara.hobby.Audio152811.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.beldatec.suara.hobby.Audio152811.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.beldatec.suara.hobby.Audio152811.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.beldatec.suara.hobby.Audio152811.PlaylistManager.action.SAVE";
	/**
	 * The action of the broadcast returned on successful completion of an <code>ACTION_LOAD</code>
	 * task.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.beldatec.suara.hobby.Audio152811.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * The action of the broadcast returned on unsuccessful completion of an <code>ACTION_LOAD</code>
	 * task.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.beldatec.suara.hobby.Audio152811.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * The action of the broadcast returned on successful completion of an <code>ACTION_EXPAND</code>
	 * task.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.beldatec.suara.hobby.Audio152811.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * The action of the broadcast returned on successful completion of an <code>ACTION_SAVE</code>
	 * task.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = "com.beldatec.suara.hobby.Audio152811.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * The action of the broadcast returned on an error condition.
	 */
	public static final String BROADCAST_PLAYLIST_ERROR = "com.beldatec.suara.hobby.Audio152811.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.beldatec.suara.hobby.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
			"com.beldatec.suara.hobby.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.beldatec.suara.hobby.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.beldatec.suara.hobby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.beldatec.suara.hobby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.beldatec.suara.hobby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.beldatec.suara.hobby.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			"com.beldatec.suara.hobby.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The default duration after which a playlist is stale, in milliseconds.
	 * (24 hours);
	 */
	public static final long DEFAULT_STALE_MILLISECS = 24L*60L*60L*1000L;
    private static final String PREFERENCES_NAME = "com.beldatec.suara.hobby.Audio152811.PlaylistManager";

    /**
     * Static, so it outlives any one service instance. A successful load or expand replaces it, as
     * does setCurrentPlaylist, and ACTION_EXPAND and ACTION_SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel a read or write in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrored into SharedPreferences by setStatus. The error and not-loaded broadcasts copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by an ACTION_CANCEL in onStartCommand. Nothing shown clears it, so it stays true for the
     * rest of this instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

	public Audio152811_PlaylistManager() {
		super("Audio152811_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service. A max age of 0 makes loadPlaylist skip its age
	 * test, because that test runs only when the limit is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio152811_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// force the load to come from the file
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Reads a saved playlist from a file and returns the <code>Playlist</code>.
	 * @param filename the name of the file.
	 * @param maxAgeMillisecs the maximum age (in milliseconds) a playlist is still regarded as
	 * "fresh".
	 * @return the playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Kept in the field rather than a local so a cancel or onDestroy on the main thread can
		// mark it CANCELLED during open or read.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// Captured before open, so the time spent opening the file does not count toward the
			// playlist's age.
			long now = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			// Cancellation and failure are reported as loader flags, not exceptions. This path
			// returns null without changing the status, which stays LOADING unless the caller then
			// sees a cancel.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				return null;
			}
			long age = now - playlistLoader.timestamp;
			// Example: with the 24-hour default and a file timestamp 25 hours old, age exceeds the
			// limit and the status becomes STALE. A timestamp in the future gives a negative age
			// and is treated as stale too.
			if (maxAgeMillisecs > 0) {
				if ((age < 0) || (age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			// AudioService is notified here, before onHandleIntent sends BROADCAST_PLAYLIST_LOADED
			// and sets currentPlaylist.
			playlist = playlistLoader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
	        ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// Null on every failure path, and status records which failure it was.
		return playlist;
	}

	/**
	 * Common prefix of every ACTION_ and BROADCAST_ constant. The EXTRA_ keys use a different
	 * prefix.
	 */
	public static String getActionPrefix() {
		return "com.beldatec.suara.hobby.Audio152811.PlaylistManager.";
	}

	/**
	 * Reads the enum name that writeStatus stored under "STATUS" and gives UNKNOWN when the key
	 * has never been written. It needs only a ContextWrapper, so it works outside a running
	 * service.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains("STATUS")) {
			String statusName = preferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusName);
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Gets the current <code>Playlist</code>.
	 * @return the playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Saves the current <code>Playlist</code> to a file.
	 * @param playlist the playlist.
	 * @param filename the name of the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename fails at once with ERROR_SAVING and an error broadcast, before
		// any loader is created.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// The status applied after an IOException falls through the try.
		PlaylistStatus newStatus = PlaylistStatus.ERROR_SAVING;
		// Both ACTION_SAVE and a save chained after expansion reach here. While SAVING, onDestroy
		// does not cancel the loader, so a write is not interrupted.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			// Returns so the error status and broadcast below run only after an exception.
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		setStatus(newStatus);
		broadcastError(filename, null);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading as well.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Covers SAVING and EXPANDING but not LOADING.
	 */
	static boolean isBusy(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, so broadcasts work only after onCreate.
		// LocalBroadcastManager delivers them only within this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// An active read or write is cancelled, except when the status is SAVING, so an
		// in-progress save can finish.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
				((playlistLoader.isReading()) || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) &&
				((playlistExpander.isPending()) || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Sets the status and stores it in the <code>SharedPreferences</code>
	 * @param newStatus the new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Writes the field and the persisted copy together, keeping the broadcasts and the static
		// helpers in agreement.
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which failure occurred from this status name, for example ERROR_SAVING
        // or CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcastManager.sendBroadcast(intent);	
	}

	/**
	 * Writes a status under the given key to the <code>SharedPreferences</code>.
	 * @param key the key.
	 * @param newStatus the new status.
	 */
	private void writeStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		if (preferencesEditor == null) {
			return;
		}
		preferencesEditor.putString(key, newStatus.name());
		// commit writes synchronously, so readStatus sees the new value as soon as setStatus
		// returns. It blocks only the worker thread.
		preferencesEditor.commit();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted first, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a playlist older than 24 hours is rejected as STALE.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
        				DEFAULT_STALE_MILLISECS);
                if ((filename == null) || ("".equals(filename))) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked first and wins, even if a playlist was read
                    // successfully.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                    } else if (playlist == null) {
                        // EXTRA_STATUS here may be STALE, NOT_FOUND, ERROR_LOADING, or still
                        // LOADING when the loader flagged a failure.
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedIntent.putExtra(EXTRA_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
                }
                Playlist newPlaylist = null;
                String playlistId = playlist.id;
                // A missing extra leaves 0, which is not a valid resource id, so callers must
                // supply all four array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off. A null filename passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpansion = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlist.id);
            		return;
                } else {
                	Resources resources = getResources();
                	if (resources != null) {
                		// Stored in the field so onStartCommand or onDestroy can cancel it while
                		// expand runs.
                		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                		if (playlistExpander != null) {
                			final String[] files = resources.getStringArray(filesResId);
        	                final String[] titles = resources.getStringArray(titlesResId);
        	                final String[] descriptions = resources.getStringArray(descriptionsResId);
        	                final String[] trackTypes = resources.getStringArray(trackTypesResId);
        	                // Local copy of the volatile field for the rest of this block.
        	                Playlist.PlaylistExpander expander = playlistExpander;
        	                expander.description = playlist.description;
        	                expander.author = playlist.author;
        	                expander.category = playlist.category;
        	                expander.imageUrl = playlist.imageUrl;
        	                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).expand();
                		}
                	}
                }
                // Cancellation is checked before the null result, so a cancelled expansion reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if ((playlistExpander != null) && playlistExpander.isCancelled()) {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            		broadcastError(null, playlistId);
                } else if (newPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, playlistId);
                } else {
                    if (newPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		AudioService.onPlaylistExpanded(playlist);
                    	if (newPlaylist != null) {
                            Intent intent1 = new Intent();
                            intent1.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent1.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces currentPlaylist before the broadcast
                            // and before the optional save.
                            currentPlaylist = newPlaylist;
                            intent1.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(intent1);
                    	}
                        if (saveAfterExpansion) {
                        	// Chains a save: the status goes from EXPANDED through SAVING to SAVED
                        	// or ERROR_SAVING, and a second broadcast follows the expanded one.
                        	savePlaylist(newPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
            	// A null currentPlaylist or a missing filename ends in ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel itself was handled in onStartCommand, so this queued copy has nothing
                // left to do.
                ;
            }
        }
	}
}
