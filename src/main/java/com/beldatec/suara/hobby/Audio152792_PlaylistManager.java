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

/**Service for:<br>
 * - loading playlists from storage;<br>
 * - expanding playlists from resource arrays;<br>
 * - saving playlists to storage;<br>
 * - broadcasting the results and the status of the current playlist;<br>
 * - remembering the current playlist in between activity instances*/

public class Audio152792_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist survives between activity and service instances; replaced only after
	 * a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These four fields are written by onStartCommand on the main thread while onHandleIntent runs
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileStore; // volatile b/c it may be cancelled from onStartCommand
	private volatile Playlist.PlaylistExpander expander; // volatile b/c could be cancelled
	private volatile PlaylistStatus status  = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	// * * * Constructor and Initialization

	public Audio152792_PlaylistManager() {
		// The name is used for the single worker thread, so intents are handled one at a time in
		// arrival order.
		super("Audio152792_PlaylistManager");
	} // end Constructor

	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // end onCreate

	/** Builds an Intent that loads the given file regardless of its age*/
	static Intent newLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(AUDIO152792_PM_ACTION_LOAD, null, context, Audio152792_PlaylistManager.class);
		intent.putExtra(PlaylistManagerExtra.FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so the file is used
		// however old it is.
		intent.putExtra(PlaylistManagerExtra.MAX_AGE_MILLISECS, 0L);
		return intent;
	} // end newLoadIntent

	// * * * Methods to Load, Expand, and Save Playlists

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Save the status so that an Activity/UI is able to check it
		saveStatus("STATUS", status);
	} // end setStatus

	/**
	 * Returns a playlist only when the file is read and judged FRESH. Otherwise it returns null,
	 * with status STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the read was cancelled or
	 * failed.
	 */
	private Playlist loadPlaylist(String filename, long maxFileAgeMillisecs) {
		Playlist tempPlaylist = null;

		fileStore = new Playlist.PlaylistLoader();
		if(null == fileStore) return tempPlaylist;

		try {
			// Taken before reading so time spent reading does not add to the file's age.
			long now = System.currentTimeMillis();
			fileStore.open(this,filename);

			if(!fileStore.isCancelled() && !fileStore.hasFailed()) {
				// The file is stale if it is too old, or dated in the future
				// NOTE: The lastModifiedDate may be wrong if phone clock is wrong
				long fileAge = now - fileStore.timestamp;
				// Example: max age 86400000 ms (one day) and a file modified 2 days ago gives an
				// age of 172800000, so STALE. A negative age means the file is dated in the future
				// and is also STALE. A max age of 0 or less accepts any age.
				if(maxFileAgeMillisecs > 0 && (fileAge < 0 || fileAge > maxFileAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					tempPlaylist = fileStore.read(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(tempPlaylist);
				}
			}
		} catch(FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} // end catch

		return tempPlaylist;
	} // end loadPlaylist

	/**
	 * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
	 * without writing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(null == playlist || null == filename || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING must be set before the write starts so onDestroy does not cancel it.
		setStatus(PlaylistStatus.SAVING);

		fileStore = new Playlist.PlaylistLoader(playlist);
		if(null == fileStore) {
			return;
		}

		try {
			fileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch(IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} // end catch
	} // end savePlaylist

	// * * * Intent Handling

	@Override protected void onHandleIntent(Intent intent) {
		if(null == intent) return;
		final String action = intent.getAction();

		if(AUDIO152792_PM_ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(PlaylistManagerExtra.FILENAME);
			// Without the extra the default is one day; newLoadIntent passes 0 to skip the check.
			long maxFileAgeMilliseconds = intent.getLongExtra(PlaylistManagerExtra.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if(null == filename || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist loadedPlaylist = loadPlaylist(filename, maxFileAgeMilliseconds);

			// Checked after loading so a CANCEL that arrived mid-read sends an error broadcast
			// with CANCELLED_LOADING instead of NOT_LOADED. The expander is checked too because it
			// may remain from an earlier expand in this service instance.
			if(cancelled || ( null != fileStore && fileStore.isCancelled()) || 
					( null != expander && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if(null != loadedPlaylist) {
				final Intent msg = new Intent();
				msg.setAction(AUDIO152792_PM_BROADCAST_PLAYLIST_LOADED);
				msg.addCategory(Intent.CATEGORY_DEFAULT);

				// Set before the broadcast so receivers calling getCurrentPlaylist see the new
				// playlist.
				currentPlaylist = loadedPlaylist;

				msg.putExtra(PlaylistManagerExtra.FILENAME, filename); 
				msg.putExtra(PlaylistManagerExtra.PLAYLIST_ID, loadedPlaylist.id);

				broadcastManager.sendBroadcast(msg);
			} else {
				final Intent msg = new Intent();
				msg.setAction(AUDIO152792_PM_BROADCAST_PLAYLIST_NOT_LOADED);
				msg.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries why loading failed, e.g. STALE or NOT_FOUND, so receivers can decide
				// whether to expand again.
				msg.putExtra(PlaylistManagerExtra.STATUS, status.name());
				msg.putExtra(PlaylistManagerExtra.FILENAME, filename); 
				broadcastManager.sendBroadcast(msg);
			} // endif loaded playlist
		} // endif action load

		else if(AUDIO152792_PM_ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist tempPlaylist = null;
			// Read once into a local so a concurrent setCurrentPlaylist cannot swap it mid-expand.
			Playlist originalCurrentPlaylist = currentPlaylist;

			if(null == originalCurrentPlaylist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Get the data source arrays
			String playlistId = originalCurrentPlaylist.id;
			int filesResourceId = intent.getIntExtra(PlaylistManagerExtra.FILES_RES_ID, 0);
			int titlesResourceId = intent.getIntExtra(PlaylistManagerExtra.TITLES_RES_ID, 0);
			int descriptionsResourceId = intent.getIntExtra(PlaylistManagerExtra.DESCRIPTIONS_RES_ID, 0);
			int trackTypesResourceId = intent.getIntExtra(PlaylistManagerExtra.TRACK_TYPES_RES_ID, 0);
			// Get the other extras
			String filename = intent.getStringExtra(PlaylistManagerExtra.FILENAME);
			// An empty filename disables saving. A null filename does not, and savePlaylist then
			// reports ERROR_SAVING.
			boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(PlaylistManagerExtra.SAVE_AFTER_EXPANDING, false);

			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalCurrentPlaylist.id);
				tempPlaylist = null;
				return;
			} else if(null != originalCurrentPlaylist) {
				Resources resources = getResources();

				if(null != resources) {
					expander = new Playlist.PlaylistExpander(originalCurrentPlaylist.id, originalCurrentPlaylist.name);

					String resourceArray[] = null;
					String titleArray[] = null;
					String descrArray[] = null;
					String trackTypeArray[] = null;

					if(null != expander) {
						resourceArray = resources.getStringArray(filesResourceId);
						titleArray = resources.getStringArray(titlesResourceId);
						descrArray = resources.getStringArray(descriptionsResourceId);
						trackTypeArray = resources.getStringArray(trackTypesResourceId);
						// The expander constructor takes only id and title, so the remaining
						// metadata is copied by hand.
						expander.author = originalCurrentPlaylist.author;
						expander.baseUrl = originalCurrentPlaylist.baseUrl;
						expander.description = originalCurrentPlaylist.description;
						expander.imageUrl = originalCurrentPlaylist.imageUrl;
						tempPlaylist = expander.addTracks(resourceArray, titleArray, descrArray, trackTypeArray).expand();
					} // endif expander
				} // endif resources
			} // endif null != originalCurrentPlaylist

			// Stop here if the expander was cancelled
			if(null != expander && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
				if(null != tempPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(originalCurrentPlaylist);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if(null != tempPlaylist) {
					final Intent msg = new Intent();
					msg.setAction(AUDIO152792_PM_BROADCAST_PLAYLIST_EXPANDED);
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers see the expanded playlist.
					currentPlaylist = tempPlaylist;
					msg.putExtra(PlaylistManagerExtra.PLAYLIST_ID, tempPlaylist.id);
					broadcastManager.sendBroadcast(msg);
				}

				// Runs after the EXPANDED broadcast, so receivers get EXPANDED before SAVED or
				// ERROR.
				if(saveAfterExpanding) {
					savePlaylist(tempPlaylist, filename);
				}
			} // endif not cancelled
		} // endif action expand

		else if(AUDIO152792_PM_ACTION_SAVE.equals(action))  {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is current; if nothing is, savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(PlaylistManagerExtra.FILENAME);
			savePlaylist(playlist, filename);
		} // endif action save

		else if(AUDIO152792_PM_ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		} // endif action cancel
	} // end onHandleIntent

	/** Handles the CANCEL action right away and stops the service,
	 *   instead of waiting till any queued intents finish executing in onHandleIntent()*/
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if(null != intent) {
			String action = intent.getAction();
			if(AUDIO152792_PM_ACTION_CANCEL.equals(action)) {
				// Never reset, so every intent still queued in this service instance is treated as
				// cancelled.
				cancelled = true;
				if(null != fileStore) fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(null != expander) expander.cancel();

				stopSelf();
			}
		}
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	} // end onStartCommand

	@Override public void onDestroy() {
		// If service is destroyed while it's working on a playlist, cancel the work

		if(PlaylistStatus.SAVING != status) { // we don't want to cancel a save-file task!
			// A save in progress is left to finish; only reads are cancelled here.
			if(null != fileStore) {
				if(fileStore.isReading() || fileStore.isWriting()) {
					fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if(null != expander) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	} // end onDestroy

	// * * * Static Methods to Query/Update this Service

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // end getCurrentPlaylist

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} // end setCurrentPlaylist

	/**
	 * Reads the persisted status, so it works from any context even after the service has stopped.
	 * It also counts EXPANDING as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING;
	} // end isLoading

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	} // end isExpanding

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving because an expand may be followed by a save.
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	} // end isSaving

	// * * * Error Broadcasts and Status Saving and Reading

	private void broadcastError(String filename, String playlistId) {
		// Carries the current status so one receiver can tell failures and cancellations apart.
		// Filename and id are added only when known.
		final Intent msg = new Intent();
		msg.setAction(AUDIO152792_PM_BROADCAST_ERROR);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(PlaylistManagerExtra.STATUS, status.name());
		if(null != filename) {
			msg.putExtra(PlaylistManagerExtra.FILENAME, filename); 
		}
		if(null != playlistId) {
			msg.putExtra(PlaylistManagerExtra.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(msg);
	} // end broadcastError

	private void broadcastPlaylistSaved(String filename) {
		final Intent msg = new Intent();
		msg.setAction(AUDIO152792_PM_BROADCAST_PLAYLIST_SAVED);
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		msg.putExtra(PlaylistManagerExtra.FILENAME, filename); 
		broadcastManager.sendBroadcast(msg);
	} // end broadcastPlaylistSaved

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs =
			getSharedPreferences("com.beldatec.suara.hobby.Audio152792.PlaylistManager", MODE_PRIVATE);
		if(null != prefs) {
			SharedPreferences.Editor edit = prefs.edit();
			if(null != edit) {
				edit.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns; it runs on the worker thread.
				edit.commit();
			} // endif edit
		} // endif prefs
	} // end saveStatus

	public static String getActionPrefix() {
		// Matches the preferences file name, so actions are distinct from other apps' actions.
		return "com.beldatec.suara.hobby.Audio152792.PlaylistManager" + ".";
	} // end getActionPrefix

	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when no status has ever been saved.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences("com.beldatec.suara.hobby.Audio152792.PlaylistManager", MODE_PRIVATE);
		if(null != prefs) {
			if(prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name is not a
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			} // endif contains
		} // endif prefs
		return status;
	} // end readStatus

	// * * * * EXTRAS AND ACTIONS * * * *

	static final class PlaylistManagerExtra {
		public static final String FILENAME = "com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME";
		public static final String PLAYLIST_ID = "com.beldatec.suara.hobby.PlaylistManager.extra.PLAYLIST_ID";
		public static final String STATUS = "com.beldatec.suara.hobby.PlaylistManager.extra.STATUS";
		public static final String MAX_AGE_MILLISECS = "com.beldatec.suara.hobby.PlaylistManager.extra.MAX_AGE_MILLISECS";
		public static final String FILES_RES_ID = "com.beldatec.suara.hobby.PlaylistManager.extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = "com.beldatec.suara.hobby.PlaylistManager.extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = "com.beldatec.suara.hobby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = "com.beldatec.suara.hobby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = "com.beldatec.suara.hobby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

		/** Prevent instantiation*/
		private PlaylistManagerExtra() {}
	} // end PlaylistManagerExtra

	/** Action used in Intent filter to LOAD data*/
	public static final String AUDIO152792_PM_ACTION_LOAD = ""
		+Audio152792_PlaylistManager.getActionPrefix()
		+"action.LOAD";
	/** Action used in Intent filter to EXPAND data*/
	public static final String AUDIO152792_PM_ACTION_EXPAND = ""
		+Audio152792_PlaylistManager.getActionPrefix()
		+"action.EXPAND";
	/** Action used in Intent filter to SAVE data*/
	public static final String AUDIO152792_PM_ACTION_SAVE = ""
		+Audio152792_PlaylistManager.getActionPrefix()
		+"action.SAVE";
	/** Action used in Intent filter to immediately CANCEL everything this service is doing*/
	public static final String AUDIO152792_PM_ACTION_CANCEL = ""
		+Audio152792_PlaylistManager.getActionPrefix()
		+"action.CANCEL";

	/** Action for the BROADCAST sent by this service when it has failed to load the Playlist*/
	public final static String AUDIO152792_PM_BROADCAST_PLAYLIST_NOT_LOADED = ""
		+Audio152792_PlaylistManager.getActionPrefix()
		+"broadcast.PLAYLIST_NOT_LOADED";
	/** Action for the BROADCAST sent by this service when it has loaded a new Playlist*/
	public final static String AUDIO152792_PM_BROADCAST_PLAYLIST_LOADED = ""
		+Audio152792_PlaylistManager.getActionPrefix()
		+"broadcast.PLAYLIST_LOADED";
	/** Action for the BROADCAST sent by this service when a Playlist has been expanded*/
	public final static String AUDIO152792_PM_BROADCAST_PLAYLIST_EXPANDED = ""
		+Audio152792_PlaylistManager.getActionPrefix()
		+"broadcast.PLAYLIST_EXPANDED";
	/** Action for the BROADCAST sent by this service when a Playlist has been saved*/
	public final static String AUDIO152792_PM_BROADCAST_PLAYLIST_SAVED = ""
		+Audio152792_PlaylistManager.getActionPrefix()
		+"broadcast.PLAYLIST_SAVED";

	/** Action to send with the Intent that this service broadcasts
	 *   any time an error occurs or an operation is cancelled.
	 *  Receivers can handle this situation in one place - add an Intent Filter w/ this one action*/
	public final static String AUDIO152792_PM_BROADCAST_ERROR = ""
		+Audio152792_PlaylistManager.getActionPrefix()
		+"broadcast.ERROR";
} // end Audio152792_PlaylistManager
