/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a bound AudioService to play,
 * pause, seek and step through it, while a bound AudioCacheService records which tracks are
 * downloaded. The playlist is either built directly from resource arrays or obtained from
 * Audio152805_PlaylistManager, which loads, expands and saves it on request and reports back
 * through local broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver turns
 * playback broadcasts into seek bar, time, title and button updates, and PlaylistCacheSyncTask
 * reconciles cache records with the files on disk once the cache service binds. Binding and
 * receiver registration happen in onStart and are undone in onStop, so the service fields can be
 * null outside that window. Context menu actions cover track info dialogs, setting a track as
 * ringtone, notification or alarm sound behind two permission steps, sharing, and cache downloads.
 */
package com.beldatec.suara.hobby;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Displays the items in a playlist and allows the user to play/pause/stop/seek them.
 */
public class Audio152805 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.PlaylistAdapterContextListener
{
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * These request codes are also stored in pendingPermRequest and passed to
     * checkStoragePermission, whose switch tests the MENU_GROUP_* constants instead; the values
     * coincide (1, 2 and 3 against MENU_GROUP_RINGTONE, MENU_GROUP_NOTIFICATION_SOUND and
     * MENU_GROUP_ALARM_SOUND), so the right sound type is chosen.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS_ALARM_SOUND = 3;
    
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone action.
     */
    private static final int REQUEST_SOUND_PERMISSION = 50;
    
    /**
     * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO shows a progress spinner and starts
     * the lookup in onPrepareDialog, and DIALOG_TRACK_INFO shows the result built from the
     * trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    
	/**
	 * Context menu group ids. Each menu item's id carries the playlist position, and
	 * onContextItemSelected dispatches on the group.
	 */
	public static final int MENU_GROUP_RINGTONE = 1;
	public static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	public static final int MENU_GROUP_ALARM_SOUND = 3;
	public static final int MENU_GROUP_SHARE = 4;
	public static final int MENU_GROUP_TRACK_INFO = 6;
	public static final int MENU_GROUP_PRIORITY_PLAY = 11;
	public static final int MENU_GROUP_PRIORITY_DOWNLOAD = 12;
	public static final int MENU_GROUP_CANCEL_PRIORITY_DOWNLOAD = 13;
	public static final int MENU_GROUP_PRIORITY_NORMAL_PLAY = 14;
	public static final int MENU_GROUP_PRIORITY_NORMAL_DOWNLOAD = 15;
	public static final int MENU_GROUP_PRIORITY_PAUSE = 16;
	public static final int MENU_GROUP_PRIORITY_STOP = 17;
	public static final int MENU_GROUP_CANCEL_PRIORITY = 18;
	public static final int MENU_GROUP_REMOVE_CACHE_ITEM = 19;
	
    /**
     * The shared cache file is made current when the cache service binds, and this activity's own
     * file is then merged into it and deleted.
     */
    static final String CACHE_FILE = "audio_cache.dat";
    static final String Audio152805_CACHE_FILE = "Audio152805_cache.dat";
    
    /**
     * PLAYLIST_FILENAME is the file the playlist manager loads, saves and expands into;
     * PLAYLIST_FOLDER is the key given to every PlaylistExpander here.
     */
    private static final String PLAYLIST_FILENAME = "Audio152805_playlist.json";
    private static final String PLAYLIST_FOLDER = "Audio152805/playlist_3";
    
    // One day
    private static final long MAX_PLAYLIST_AGE = 86400000L;
	
    /**
     * Also used to save and restore the first fully visible row across pauses.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    
    /**
     * -1 until onCreate fills in the default index from AppNames; share text uses it to pick an
     * app name.
     */
    int themeIndex = -1;
	/**
	 * The trackInfo fields are the content of the track info dialog. They are written before
	 * showDialog, read in onPrepareDialog and saved with the instance state so the dialog can be
	 * rebuilt after a rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
    /**
     * Address of the last live stream whose remote lookup reported status -1 or -3. isNewHtml
     * compares against it so that stream is not queried again; it is volatile because the result
     * listener that writes it and the UI code that reads it may run on different threads.
     */
    volatile String lastBadHtml;

	/**
	 * Mirrors whatever the title view shows, even when the view is missing. Several checks compare
	 * it with the no_track string, and it is saved so the title survives recreation.
	 */
	private String statusText;
	private int toolbarSwatchColor;
	
    /**
     * True when the track resources need expansion through the playlist manager. It controls
     * whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private boolean retainedInstance;
    /**
     * When set, the next bind or refreshList with a service present starts track 0, unless
     * autoPlayTrack asks for a specific track first.
     */
    private boolean reloadPending;

    /**
     * Sound type and track position waiting on a permission result; -1 means nothing is pending.
     * The two are always set and cleared together.
     */
    private int pendingPermRequest = -1;
    private int pendingPermAction = -1;
	
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; it is consumed once, by
     * either the service connection or refreshList, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;
    
    private Toast toast = null;
    private MenuItem refreshMenuItem;
    private boolean progressRunning;
    private boolean needRefreshAction;
    /**
     * Overwritten by applyToolbarColors from the theme or the toolbar swatch before any control is
     * tinted.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * bindRequested becomes true as soon as bindService is called, before the connection arrives;
     * serviceBound only once it has. onStart skips binding when either is set, and onStop unbinds
     * when either is set so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the cache connection arrives and cleared on disconnect or in onStop, so each
     * onStart binds again if needed.
     */
    private boolean cacheBound;
    
    /**
     * True while the track info dialog should be visible; it is cleared by the dialog's OK and
     * cancel handlers and is saved across recreation.
     */
    boolean showingTrackInfo;
    
	/**
	 * These flags decide which entries the track context menu offers, and showShareAction whether
	 * the toolbar share action is kept.
	 */
	private boolean showRingtoneItem = true;
	private boolean showNotificationItem = true;
	private boolean showAlarmItem = true;
	private boolean showShareItem = true;
	
	private boolean showShareAction = true;

    /**
     * The list shown by the adapter. When the service already holds a matching list, the service's
     * instance replaces this one so both share the same state.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    /**
     * Background reconciliation of cache records, started when the cache service binds and
     * cancelled in onStop.
     */
    private PlaylistCacheSyncTask syncTask;
    private CacheOperation cacheWatcher;
    /**
     * Toggled on each blink tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    
    /**
     * View references are looked up lazily with findViewById; onStop drops the title and seek bar
     * references so they are found again after restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    
    /**
     * pendingItem is the track whose info is being fetched and metadataTask the task doing it;
     * both are cleared when a result or failure arrives or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    
    /**
     * Created with the activity, so posted runnables run on the thread that created it; the info
     * listeners use it to touch dialogs from that thread.
     */
    private final Handler handler = new Handler();
    
    /**
     * Rotation of the default display, captured in onCreate.
     */
    private int lastRotation = -1;
    
    /**
     * Handles binding to AudioService: adopts or hands over the playlist, then applies any pending
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
        public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to AudioService, cast the IBinder and get AudioService instance
			AudioServiceBinder binder = (AudioServiceBinder) service;
			// The service instance may come back null from the reference; every use below checks
			// audioService first.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Refresh the controls right away so they reflect the service's current state as soon
			// as it is known.
			updatePlaybackUi();
			
			// A service paused on this same playlist resumes blinking the time label, as the
			// Paused broadcast would have done.
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlink();
			}
			
			if ((playlist != null) && (audioService != null))
			{
				Playlist newPlaylist = audioService.getPlaylist();
				
				// The service has no list yet, so it takes this activity's list without starting
				// playback.
				if ((newPlaylist == null) || (newPlaylist.size() == 0))
				{
					// Not currently playing a playlist, use ours
					audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(newPlaylist))
				{
					// Same playlist, use service playlist in case other properties were changed
                    playlist = newPlaylist;
                    audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(newPlaylist);
					}
				}
                
                // An explicit auto-play track takes priority over a pending reload; both flags are
                // cleared either way so the action happens once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                }
				else if (reloadPending)
				{
					playTrack(0);
					reloadPending = false;
				}
			}
			
			// Icons are refreshed last, after the playlist may have been replaced.
			updateModeIcons();
		}

		@Override
        public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
    
    /**
     * Handles binding to AudioCacheService: selects the cache file, folds in this activity's file
     * and starts the sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
        public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
			AudioServiceBinder binder = (AudioServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
            
            // The shared file must be current before merging, so the merged records land in it.
            cacheService.setCurrentFile(CACHE_FILE);
            cacheService.mergeAndDeleteFile(Audio152805_CACHE_FILE);

            // The task reads the playlist and both services through activity, so the field is set
            // before execute.
            syncTask = new PlaylistCacheSyncTask();
            syncTask.activity = Audio152805.this;
            syncTask.execute();
		}

		@Override
        public final void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
            cacheWatcher = null;
		}
	};
	
	/**
	 * Each tick flips the current-time label; blinking is started for a paused track and stopped
	 * by resetBlink.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                
                blinkVisible = !blinkVisible;
            }
        }
	});
    
    /**
     * Polls the service position into the seek bar and time label, reposting itself every 1000 ms
     * only while the service is playing; a stopped or paused service ends the loop until
     * updatePlaybackUi posts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentTime = audioService.getPosition();
                    // A position of -1 is shown as "0:00" rather than formatted.
                    if (currentTime != -1)
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    }
                    else
                    {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");  // So that it's not blank
                    }
                    
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };
    
	/**
	 * Turns AudioService broadcasts into UI updates, and ignores all of them while the service is
	 * playing a different list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
	        
            if (isPlayingThisPlaylist() == false)
            {
                return;
            }
	        
			// STATE carries a PlaybackState name that valueOf converts back to the enum.
			if ("com.beldatec.suara.hobby.broadcast.STATE_CHANGED".equals(action))
			{
				AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(intent.getStringExtra("com.beldatec.suara.hobby.extra.STATE"));
				intent.getIntExtra("com.beldatec.suara.hobby.extra.PLAYER_TYPE", 0);
				
				switch (newState)
				{
					// Preparing shows the pause button and resets the bar and time to zero ahead
					// of the new track.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitleText(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						resetBlink();
                        
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
                        setCurrentTimeText("0:00");  // So that it's not blank
						break;
                    case Stopped:
                        resetSeekBar();
						updatePlayPauseButtons(false);
						resetBlink();
						
						// Reset the text if necessary
						if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
						{
							setTrackTitleText("");
						}
						break;
					// Playing re-reads duration and position from the service and restarts the
					// one-second progress loop.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						resetBlink();
						break;
                    // Paused shows the play button and starts blinking the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
						startBlink();
                        break;
					default:
						break;
				}
				
				// Every state change redraws the rows so each row's playback indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.beldatec.suara.hobby.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.beldatec.suara.hobby.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.beldatec.suara.hobby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String playbackText = intent.getStringExtra("com.beldatec.suara.hobby.extra.NOW_PLAYING_TEXT");
				// An empty or missing text falls back to the no_track string.
				if ((playbackText != null) && (playbackText.length() != 0))
				{
					// Sometimes the broadcasts are received out of order, so clear the text if playback already stopped
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						  && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false))
					{
						playbackText = "";
					}
				}
				else
				{
					playbackText = getString(R.string.no_track);
				}
				
                setTrackTitleText(playbackText);
			}
			else if ("com.beldatec.suara.hobby.broadcast.TRACK_CHANGED".equals(action))
			{
				// Nothing to update here
			}
			else if ("com.beldatec.suara.hobby.broadcast.ERROR".equals(action))
			{
				// Service error messages replace the track title; a null message leaves the title
				// as it is.
				String errorMessage = intent.getStringExtra("com.beldatec.suara.hobby.extra.ERROR_MESSAGE");
			    
                if (errorMessage != null)
				{
                    setTrackTitleText(errorMessage);
				}
			}
		}
	}
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
		@Override
        public void onReceive(Context context, Intent intent)
		{
        }
    }
    
	/**
	 * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; neither
	 * branch changes the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
	        
			if ("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				// We don't currently need to display a notification here
			}
			else if ("com.beldatec.suara.hobby.SetRingtoneService.ERROR".equals(action))
			{
				// Errors are not displayed here
			}
		}
	}
	
    /**
     * Reacts to the playlist manager's results: adopts a loaded or expanded list, falls back to
     * expansion when loading failed, and hides the refresh spinner when expansion ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.beldatec.suara.hobby.Audio152805.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced, since matches must compare the
                // service list with the old one; a service with no list counts as the same.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                
				// The user's modes are read before the swap and copied onto the new list so
				// loading never resets shuffle or repeat.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                
                Playlist newPlaylist = Audio152805_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
					
                    // The service list is synced before the adapter is refreshed, so refreshList
                    // sees the service state that goes with the new list.
                    syncServicePlaylist(playlist);
                    
                    refreshList();
                    
                    updateModeIcons();
                    
                    // Written back through the manager so the stored file carries the restored
                    // modes.
                    savePlaylist();
					
					// Only a service that was on this list, or on none, is handed the new list and
					// restarted from position 0.
					if (samePlaylist)
					{
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
					}
                    
                    updatePlaybackUi();
					
					// Restores blinking when the adopted list is the one the service holds paused.
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlink();
					}
                }
            }
            else if ("com.beldatec.suara.hobby.Audio152805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Loading failed, so the list is rebuilt from the track resources.
                expandPlaylist();
            }
            else if ("com.beldatec.suara.hobby.Audio152805.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as for a loaded list, without an extra save, because the expand
                // request already asked the manager to save afterwards.
                boolean samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                
                Playlist newPlaylist = Audio152805_PlaylistManager.getCurrentPlaylist();
                
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
					
                    syncServicePlaylist(playlist);
                    
                    refreshList();
                    
                    updateModeIcons();
                    
					if (samePlaylist)
					{
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                
                // Runs whether or not a list arrived, so the spinner never stays up after an
                // expansion result.
                hideRefreshSpinner();
            }
            else if ("com.beldatec.suara.hobby.Audio152805.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.beldatec.suara.hobby.Audio152805.PlaylistManager.broadcast.ERROR".equals(action))
            {
				// Only an ERROR_EXPANDING status is acted on, by hiding the spinner; other
				// statuses are ignored.
				String statusValue = intent.getStringExtra("com.beldatec.suara.hobby.PlaylistManager.extra.STATUS");
				if (statusValue != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusValue);
					switch(playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
            }
        }
    }
    
    /**
     * Walks the playlist on a background thread, correcting each cache record's completion and
     * playback status against the files on disk and the service, and returns whether any record
     * changed so the rows are redrawn.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Object, Boolean>
    {
        Audio152805 activity;
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final Boolean doInBackground(Void... none)
        {
            boolean isDirty = false;
            
            // Without both a playlist and a cache service there is nothing to reconcile and the
            // result is false.
            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // keepDownloaded decides whether completed downloads are kept, autoDownload
                // whether queued downloads are re-enqueued.
                boolean keepDownloaded = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadAllowed();
                
                if (activity.audioService != null)
                {
                    // The service's current item is only consulted when the service holds this
                    // same list; otherwise an empty item is used for comparison.
                    boolean isSamePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    
                    int listSize = activity.playlist.size();
                    // The cancellation test lets onStop stop the walk between items.
                    for (int i = 0; (i < listSize) && (isCancelled() == false); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item == null)
                        {
                            continue;
                        }
                        
                        String mediaUri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentItem);
                        
                        if (activity.cacheService.hasItem(mediaUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(mediaUri);
                            // A complete record stays complete only while keepDownloaded is on and
                            // its file exists; for example with keepDownloaded on but the file
                            // deleted, the flag is cleared and the rows are redrawn.
                            if (cacheItem.complete)
                            {
                                if ((keepDownloaded && activity.cachedFileExists(mediaUri)) == false)
                                {
                                    // Turn off the completed flag if we want to delete downloaded files, or if the file is missing
                                    activity.cacheService.setItemComplete(mediaUri, false);
                                    isDirty = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (keepDownloaded && activity.cachedFileExists(mediaUri))
                                {
                                    // Ensure that the download state reflects the fact that the current file exists
                                    activity.cacheService.setItemComplete(mediaUri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                }
                                isDirty = true;
                            }
                            
                            CacheItem.CacheState status = cacheItem.state;
                            
                            // A queued download is enqueued again only for downloadable, non-live
                            // items while automatic download is allowed.
                            if (autoDownload && (status == CacheItem.CacheState.QUEUED))
                            {
                                if (item.isDownloadable() && (item.type.isLive() == false))
                                {
                                    // Make sure the download was entered into the download queue
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) && ((isSamePlaylist == false) || (isCurrentItem == false)))
                            {
                                activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                isDirty = true;
                            }
                        }
                        
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // service; a stopped service leaves the record as it is.
                        if (isSamePlaylist && isCurrentItem)
                        {
                            CacheItem.CacheState status;
                            
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    status = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                status = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }
                            
                            // Ensure that the correct item has this playback status
                            activity.cacheService.setItemStatus(mediaUri, status);
                            isDirty = true;
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only completion and download status are
                    // reconciled; playback statuses are left untouched.
                    int listSize = activity.playlist.size();
                    for (int i = 0; (i < listSize) && (isCancelled() == false); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        
                        if (item == null)
                        {
                            continue;
                        }
                        
                        String mediaUri = item.uri;
                        if (activity.cacheService.hasItem(mediaUri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(mediaUri);
                            if (cacheItem.complete)
                            {
                                // A complete record with its file kept on disk needs no change and
                                // is skipped without marking the result dirty.
                                if (keepDownloaded && activity.cachedFileExists(mediaUri))
                                {
                                    continue;
                                }
                                activity.cacheService.setItemComplete(mediaUri, false);
                            }
                            else
                            {
                                // Only DOWNLOADED records are reconsidered among the incomplete
                                // ones.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                
                                if (keepDownloaded && activity.cachedFileExists(mediaUri))
                                {
                                    activity.cacheService.setItemComplete(mediaUri, true);
                                }
                                else
                                {
                                    activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                                }
                            }
                            isDirty = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            
            return isDirty;
        }
        
        /**
         * Redraws only when the task finished without cancellation, changed at least one record
         * and the list view still exists.
         */
        @Override
        protected final void onPostExecute(Boolean result)
        {
            if ((isCancelled() == false) && result && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Builds "title (artist, album, year)" from the parts that are present, then appends the URI
     * when it is public. Example: title "Song", artist "A", no album, year "1999" gives "Song (A,
     * 1999)". With no title the URI alone is used.
     */
    private String getNowPlayingText(AudioItem item)
    {
    	// Stays empty when item is null or has neither a title nor a URI.
    	String nowPlaying = "";
        
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                // The third detail is taken from item.year.
                String genre = item.year;
                
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasGenre = (genre != null) && (genre.length() > 0);
                
                if (hasArtist || hasAlbum || hasGenre)
                {
                    String details = title + " (";
                    
                    if (hasArtist)
                    {
                        details += artist;
                        
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        
                        if (hasGenre)
                        {
                            details += ", " + genre;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        
                        if (hasGenre)
                        {
                            details += ", " + genre;
                        }
                    }
                    else
                    {
                        if (hasGenre)
                        {
                            details += genre;
                        }
                    }
                    details += ")";
                    
                    title = details;
                }
                
                if (item.showsPath())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    
                    title += item.uri;
                }
                
                nowPlaying = title;
            }
            else if ((item.uri != null) && (item.uri.length() > 0))
            {
                nowPlaying = item.uri;
            }
        }
        
    	// Every result, including an empty one, is wrapped in the listening_to format string.
    	return getString(R.string.listening_to, nowPlaying);
    }
    
	/**
	 * Second permission step for setting a sound: records the request, then asks for storage
	 * permission, explains first if the system wants a rationale, or sets the sound at once when
	 * permission is already held.
	 */
	private void checkStoragePermission(int soundType, final int position)
	{
        pendingPermRequest = soundType;
        pendingPermAction = position;
        
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
															  android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog's OK button re-requests the permission using the stored request
			// code; cancelling it clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
																 android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user asynchronously, then request the permission again
                
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio152805.this,
                                                                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                    pendingPermRequest);
                                break;
                            // Any button other than OK is handled like Cancel.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermRequest = -1;
                                pendingPermAction = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermRequest = -1;
                        pendingPermAction = -1;
                    }
                };
                
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // No explanation needed -- request the permission.
            	
                ActivityCompat.requestPermissions(this,
                                                  new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  soundType);
            }
		}
        else
        {
            // Permission has already been granted
            
            switch(soundType)
            {
                case MENU_GROUP_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                	break;
                case MENU_GROUP_NOTIFICATION_SOUND:
	                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            
            // The request is finished here, so nothing stays pending for a later permission
            // result.
            pendingPermRequest = -1;
            pendingPermAction = -1;
        }
	}
	
	/**
	 * Asks the playlist manager to load the saved file; maxAge sets how old the file may be, and
	 * the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
        Intent startIntent = new Intent("com.beldatec.suara.hobby.Audio152805.PlaylistManager.action.LOAD", null, this,
                Audio152805_PlaylistManager.class);
        startIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        startIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(startIntent);
	}
	
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
    
    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
    	int resId;
    	
    	switch (type)
    	{
	    	case RingtoneManager.TYPE_RINGTONE:
	    		resId = R.string.ringtone;
	    		break;
			case RingtoneManager.TYPE_NOTIFICATION:
	    		resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	
    	return getString(resId);
    }
	
	/**
	 * Starts SetRingtoneService for the item at position after checks in order: external storage
	 * mounted, a playlist present, a valid index, a non-live item, and telephony when the type is
	 * a ringtone. Each failed check shows a toast instead.
	 */
	private void setRingtone(int position, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;
				
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				
				if (item != null)
				{
					if (item.type.isLive())
					{
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(Audio152805.this, message, Toast.LENGTH_LONG).show();
					}
					else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio152805.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
					else
					{
						Intent startIntent = new Intent(Audio152805.this, SetRingtoneService.class);
						startIntent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.AUDIO_ITEM", item);
						startIntent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						startIntent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_TYPE", type);
						startService(startIntent);
					}
				}
				else
				{
					Toast.makeText(Audio152805.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio152805.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(Audio152805.this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Rebuilds the playlist from the track resource arrays through the playlist manager, which
	 * saves it afterwards; the spinner stays up until an EXPANDED or ERROR_EXPANDING broadcast
	 * arrives.
	 */
	private void expandPlaylist()
	{
		Intent startIntent = new Intent("com.beldatec.suara.hobby.Audio152805.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio152805_PlaylistManager.class);

		// The manager is first given an expander-built list carrying the current shuffle and
		// repeat modes, so the expanded list keeps them.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = PLAYLIST_FOLDER;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();  // Preserve the current modes in the new lists
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
        
        Audio152805_PlaylistManager.setCurrentPlaylist(expander.build());
		
		startIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio152805_track_files);
		startIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio152805_track_titles);
		startIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio152805_track_descriptions);
		startIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio152805_track_types);
		startIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		startIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(startIntent);
        
        showRefreshSpinner();
	}
    
    /**
     * Attaches an adapter on first use or swaps the list into the existing one, restores the
     * scroll position, then applies a pending auto-play or reload.
     */
    private void refreshList()
    {
		if (recyclerView == null)
		{
			return;
		}
		
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio152805));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		
		restoreListPosition();
		
		if ((playlist != null) && (audioService != null))
		{
			// Auto-play starts the track only when the service is stopped, or paused on a
			// different list; a session already running or paused on this list is left alone, and
			// the request is consumed either way.
			if (autoPlayTrack >= 0)
			{
				boolean sameAsServicePlaylist = playlist.matches(audioService.getPlaylist());
                
                // Autoplay the track
				if (audioService.isStopped() || (audioService.isPaused() && (sameAsServicePlaylist == false)))
				{
                    playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			}
			else
			{
				// With no auto-play and no pending reload there is nothing to start, and
				// reloadPending is left as it is.
				if (reloadPending == false)
				{
					return;
				}
				
				boolean sameAsServicePlaylist = playlist.matches(audioService.getPlaylist());
                
                if (audioService.isStopped() || (audioService.isPaused() && (sameAsServicePlaylist == false)))
				{
                    playTrack(0);
				}
			}
			
			// Cleared once a service was present to act on it.
			reloadPending = false;
		}
    }
    
    /**
     * The manager saves whatever list it holds as current, so the list is handed over before the
     * intent, which carries only the file name, is started.
     */
    private void savePlaylist()
    {
		Intent startIntent = new Intent("com.beldatec.suara.hobby.Audio152805.PlaylistManager.action.SAVE", null, this,
                Audio152805_PlaylistManager.class);
		startIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio152805_PlaylistManager.setCurrentPlaylist(playlist);
		startService(startIntent);
    }
    
    // Brings the service's playlist in line with a newly loaded one and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist oldServicePlaylist = audioService.getPlaylist();
            if (oldServicePlaylist != null)
            {
                // Prepared before the list comparisons below.
                Playlist.prepare();
                
                // An identical list needs no index transfer. A list that is only the same as the
                // old one (matches) has its current track carried over. A different list returns
                // early, so a service playing another playlist keeps it.
                if (oldServicePlaylist.isIdentical(playlist) == false)
                {
                    if (oldServicePlaylist.matches(newPlaylist) == false)
                    {
                        return;
                    }
                    
                    // Prefer the current song if it's continuing
                    int newPosition = oldServicePlaylist.getCurrentIndex();
                    if ((newPosition == -1) || (AudioItem.areSame(oldServicePlaylist.getItem(newPosition), audioService.getCurrentItem()) == false))
                    {
                        AudioItem currentSong = audioService.getCurrentItem();
                        if (currentSong != null)
                        {
                            newPosition = newPlaylist.indexOf(currentSong);
                            if (newPosition == -1)
                            {
                                newPosition = newPlaylist.indexOfUri(currentSong.uri);
                            }
                        }
                        else
                        {
                            newPosition = -1;
                        }
                    }
                    
                    if (newPlaylist.isValidIndex(newPosition))
                    {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }
                
                // The new list takes over the service's playback state so its rows show the right
                // status.
                newPlaylist.playbackState = audioService.getState();
            }
            
            // Also reached when the service had no list, which simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    
    /**
     * Colours the music controls: tintBase -1 means no toolbar swatch yet, so the accent comes
     * from the toolbar theme's background; tintColor is a secondary colour derived from the theme
     * and the accent. Play, pause, prev, next and the time and title texts use the accent; the
     * shuffle and repeat indicators use tintColor.
     */
    private void applyToolbarColors(int tintBase)
    {
        // If we haven't loaded a swatch yet, load the theme values instead
        if (tintBase == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeBackgroundColor(this, themeResId));
            }
        }
        else
        {
            accentColor = tintBase;
        }
		
		tintColor = accentColor;
		
		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackgroundColor(this, themeResId), accentColor);
        }
        
        // Set associated button tint
        View musicControl;
        
        musicControl = findViewById(R.id.play);
        
        if (musicControl != null)
        {
            ((ImageView)musicControl).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        musicControl = findViewById(R.id.pause);
        
        if (musicControl != null)
        {
            ((ImageView)musicControl).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        musicControl = findViewById(R.id.track_title);
        
        if (musicControl != null)
        {
            ((TextView)musicControl).setTextColor(accentColor);
        }
        
        musicControl = findViewById(R.id.time_current);
        
        if (musicControl != null)
        {
            ((TextView)musicControl).setTextColor(accentColor);
        }
        
        musicControl = findViewById(R.id.prev);
        
        if (musicControl != null)
        {
            ((ImageView)musicControl).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        musicControl = findViewById(R.id.next);
        
        if (musicControl != null)
        {
            ((ImageView)musicControl).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        musicControl = findViewById(R.id.indicator_shuffle);
        
        if (musicControl != null)
        {
            ((ImageView)musicControl).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        musicControl = findViewById(R.id.indicator_repeat);
        
        if (musicControl != null)
        {
            ((ImageView)musicControl).setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        musicControl = findViewById(R.id.time_total);
        
        if (musicControl != null)
        {
            ((TextView)musicControl).setTextColor(accentColor);
        }
    }

	/**
	 * Repeat and shuffle modes are stored under a fixed preferences name, separate from the
	 * per-activity preferences that hold the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.beldatec.suara.hobby.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * The saved preference wins. Because getSavedRepeatMode defaults to OFF whenever preferences
	 * exist, the playlist, service and OFF fallbacks only apply when no preferences are available.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = getSavedRepeatMode();
		
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		
		return result;
	}
	
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = getSavedShuffleMode();
		
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return result;
	}
	
	/**
	 * The stored value must be a RepeatMode constant name, as setRepeatMode writes, since valueOf
	 * rejects any other name.
	 */
	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode result = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(name);
		}
		
		return result;
	}
	
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(name);
		}
		
		return result;
	}
	
	/**
	 * Applies a repeat mode to the service, the activity's list, the indicator icon and the saved
	 * preference, then shows the toast when text is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the saved mode is available to getRepeatMode as
				// soon as this returns.
				editor.commit();
			}
		}
        
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
			
	/**
	 * OFF and unknown modes use the plain icon in tintColor; ONE_TRACK uses the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the accent colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to the activity's list, redrawing it after a reshuffle, and to the
	 * service's list, then updates the icon and saved preference.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		Playlist targetPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (targetPlaylist != null)
        {
            targetPlaylist.shuffleMode = shuffleMode;
            // The service's list is reshuffled separately only when it holds different tracks from
            // the activity's list.
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || targetPlaylist.hasSameTracks(playlist) == false))
            {
                targetPlaylist.shuffle();
            }
        }
		
		updateShuffleIcon(shuffleMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
        
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}
			
	/**
	 * SHUFFLE keeps the current drawable and only recolours it with the accent; other modes
	 * restore the shuffle icon in tintColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		
		if (pref != null)
		{
			int listIndex = pref.getInt("listIndex", 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	/**
	 * Saves the first fully visible row, using 0 when none is fully visible, plus the list's
	 * playback state and current index.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION)
			{
				firstIndex = 0;
			}
			
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			
			if (pref != null)
			{
				SharedPreferences.Editor editor = pref.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstIndex);
					
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Zeroes the seek bar, looking it up if it was dropped, and sets the time label to "0:00".
	 */
	private void resetSeekBar()
	{
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");  // So that it's not blank
	}
	
	/**
	 * Uses matches, so an equal list held by the service counts even when it is a different
	 * instance.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
	}
	
    /**
     * First permission step for setting a sound: records the request and offers to open the system
     * write-settings screen; its result comes back to onActivityResult under
     * REQUEST_SOUND_PERMISSION.
     */
    private void requestWriteSettingsPermission(int soundType, final int position)
    {
        pendingPermRequest = soundType;
        pendingPermAction = position;
        
    	String message = getString(R.string.write_settings_permission_request);
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this app's own package.
                        intent.setData(Uri.parse("package:com.beldatec.suara.hobby"));
                        startActivityForResult(intent, REQUEST_SOUND_PERMISSION);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermRequest = -1;
                        pendingPermAction = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermRequest = -1;
                pendingPermAction = -1;
            }
        };
        
        showConfirmDialog(message, listener, cancelListener);
    }
    
	/**
	 * Write-settings permission only has to be granted explicitly from API 23 on; earlier versions
	 * always report true.
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		
		if (Build.VERSION.SDK_INT >= 23)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
        	result = true;
		}
		
		return result;
	}
	
    /**
     * A device reports telephony unless its phone type is PHONE_TYPE_NONE; a missing
     * TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private void startBlink()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

	/**
	 * Expands the refresh item as a spinner; if the menu does not exist yet, progressRunning
	 * defers the spinner until onCreateOptionsMenu.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else
		{
			// Show it once the menu item exists
			progressRunning = true;
		}
	}
	
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		progressRunning = false;
	}
    
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * statusText is updated even when the view is missing, so later checks and saved state still
     * see the latest title.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;
        
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }
    
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }
    
    /**
     * Evaluates to "audio_event".
     */
    private static String getEventKey()
    {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Rebuilds the playback controls from the service. The seek bar is looked up again on each
     * call; without a service playing this list everything resets to zero and no_track. Otherwise
     * the bar range, position, times and title follow the current track, and the progress loop
     * starts when the service is playing.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        
        if ((audioService == null) || (isPlayingThisPlaylist() == false))
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            resetBlink();
            
			RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
    		
            return;
        }
        
        seekBar.setEnabled(true);
        
        if (audioService.hasTrack())
        {
			seekBar.setMax(audioService.getDuration());
            
			// The title is taken from the service only when it is unset or shows no_track, so an
			// error or status text already shown is kept.
			if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
            {
                setTrackTitleText(audioService.getNowPlayingText());
            }
			
            int currentTime = audioService.getPosition();
            
            if (currentTime != -1)
            {
                seekBar.setProgress(currentTime);
                setCurrentTimeText(TimeFormatter.format(currentTime));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");  // So that it's not blank
            }
            
            int totalTime = audioService.getDuration();
            
            if (totalTime != -1)
            {
                setTotalTimeText(TimeFormatter.format(totalTime));
            }
            else
            {
                setTotalTimeText("0:00");  // So that it's not blank
            }
            
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
        else
        {
            seekBar.setProgress(0);
        }
        
        // The listener is reinstalled on each call so it always acts on the current seek bar.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only drags by the user seek, and only when the service plays this list; the time
                // label follows the drag in either case.
                if (fromUser && (audioService != null))
                {
                    if (isPlayingThisPlaylist())
                    {
                        audioService.seekTo(progress);
                    }
                    
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar)
            {
            }
            
            @Override
            public final void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        
        // Buttons are set last, after the track state is known.
        updatePlayPauseButtons(audioService.isPlaying());
    }
    
    /**
     * Stops the blinker and forces the label visible so it is not left hidden halfway through a
     * blink.
     */
    private void resetBlink()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
	
    private void updatePlayPauseButtons(boolean playing)
    {
        // The pause button appears only while the service is playing this list; otherwise play is
        // shown.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Plays the track at index. The list's current index is set first and the item is looked up
     * through the adapter; the service then receives this list and a play intent, and is bound if
     * it is not already.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        
        if ((item != null) && (audioService != null))
        {
			// The service playlist may have a modified shuffle list, so make sure they remain in sync
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.beldatec.suara.hobby.extra.TRACK_INDEX", index);
            startService(startIntent);
            
            // Dropping the title view forces a fresh lookup on the next title update.
            titleView = null;
            
            // When not bound, the start intent is reused to bind, and the connection callback
            // refreshes the UI; when bound the UI is refreshed now.
            if (serviceBound == false)
            {
                bindRequested = true;
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }
    
    /**
     * False when there is no cache service or no key, so such records are treated as having
     * no file on disk.
     */
    private boolean cachedFileExists(String key)
    {
        return (cacheService != null) && (key != null) && (key.length() > 0)
                && new File(cacheService.getItemPath(key)).exists();
    }
	
    /**
     * Fills the track info fields from the item and any Shoutcast data, then shows
     * DIALOG_TRACK_INFO; the pending state is cleared at once, and the dialog work is posted to
     * the handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        metadataTask = null;
        pendingItem = null;
        
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    
                    String shoutcastInfoText;
                    
                    // Compared with ShoutcastInfo.empty() by identity, so only real results add
                    // the station details.
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        
                        // A non-empty description is appended after two line separators; otherwise
                        // the title is the item title alone.
                        trackInfoTitle = (info.getDescription().length() > 0) ? item.title + lineSeparator + lineSeparator + info.getDescription() : item.title;
                        
                        // Station status, listener counts and bitrate are joined line by line into
                        // the Shoutcast section.
                        shoutcastInfoText =
                            getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastInfoText = "";
                    }
                    
                    trackInfoShoutcast = shoutcastInfoText;
                    
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    
                    showingTrackInfo = true;
                    
                    showDialog(DIALOG_TRACK_INFO);
                    
                    isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * False for a null address or the address whose lookup last failed, true for any other.
     */
    private boolean isNewHtml(String address)
    {
        return (address != null) && (address.equals(lastBadHtml) == false);
    }
    
    /**
     * Closes the progress dialog and clears the pending lookup state, posted when the dialog is
     * prepared with no item.
     */
    private static class ClearPendingRunnable implements Runnable
    {
        Audio152805 activity;
        
        ClearPendingRunnable(Audio152805 activity)
        {
            this.activity = activity;
        }
        
        @Override
        public void run()
        {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            
            activity.metadataTask = null;
            activity.pendingItem = null;
        }
    }
    
    /**
     * Receives results of the live-stream lookup; a successful result opens the info dialog.
     */
    private static class RemoteResultListener implements RemoteInfoTask2.ResultListener
    {
        AudioItem pendingItem;
        Audio152805 activity;
        
        RemoteResultListener(Audio152805 activity, AudioItem item)
        {
            this.activity = activity;
            pendingItem = item;
        }
        
        @Override
        public void onResult(ShoutcastInfo metadata)
        {
            activity.showTrackInfo(pendingItem, metadata);
        }
        
        @Override
        public void onError(String address, int statusCode)
        {
            // Status codes -1 and -3 record the address so isNewHtml sends the next request for
            // that stream straight to an empty info dialog.
            if ((statusCode == -1 || statusCode == -3) && (activity.isNewHtml(address)) && (activity.handler != null))
            {
                activity.lastBadHtml = address;
            }
        }
    }
    
    /**
     * Receives track metadata, clears the pending lookup on the calling thread, then posts dialog
     * updates to the handler.
     */
    private static class MetadataResultListener implements TrackInfoListener
    {
        AudioItem pendingItem;
        Audio152805 activity;
        
        MetadataResultListener(Audio152805 activity, AudioItem item)
        {
            this.activity = activity;
            pendingItem = item;
        }
        
        @Override
        public void onTrackInfo(final TrackInfo metadata)
        {
            activity.metadataTask = null;
            activity.pendingItem = null;
            
            if (activity.handler != null)
            {
                activity.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        
                        String title = (metadata != null) ? metadata.title : null;
                        // An empty or missing metadata title falls back to the item's own title;
                        // null metadata leaves artist, album and year empty.
                        activity.trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : pendingItem.title;
                        activity.trackInfoArtist = (metadata != null) ? metadata.artist : "";
                        activity.trackInfoAlbum = (metadata != null) ? metadata.album : "";
                        activity.trackInfoYear = (metadata != null) ? metadata.year : "";
                        activity.trackInfoShoutcast = "";
                        activity.trackInfoDescription = pendingItem.description;
                        activity.trackInfoScrollY = 0;
                        
                        activity.showingTrackInfo = true;
                        
                        activity.showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }
    
    /**
     * Runs on the handler after an asset lookup fails.
     */
    private static class TrackInfoFailureRunnable implements Runnable
    {
        AudioItem statusItem;
        Audio152805 activity;
        
        TrackInfoFailureRunnable(Audio152805 activity, AudioItem item)
        {
            statusItem = item;
            this.activity = activity;
        }
        
        @Override
        public void run()
        {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            
            activity.metadataTask = null;
            activity.pendingItem = null;
            activity.showToast(activity.getString(R.string.error_getting_track_info));
        }
    }
    
    /**
     * One listener serves both buttons, which tell them apart by the which argument;
     * cancelListener covers closing the dialog without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }
    
    /**
     * A single Toast is reused so rapid mode changes replace its text rather than queueing several
     * toasts; empty text shows nothing.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as a row that no longer maps to an item, are ignored.
        if (position < 0)
        {
            return;
        }
        
		playTrack(position);
		
        getEventKey();
        getActivityTitleForAnalytics();
	}
    
    /**
     * Builds the per-track menu; each entry's item id is the position, which onContextItemSelected
     * reads back as the track index.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if ((playlist == null) || (playlist.isValidIndex(position) == false))
        {
            return;
        }
        
        AudioItem item = playlist.getItem(position);
        
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the position holds an item.
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        
        // The ringtone entry also requires telephony, matching the check in setRingtone.
        if (showRingtoneItem && hasTelephony())
        {
            menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        
        if (showNotificationItem)
        {
            menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        
        if (showAlarmItem)
        {
            menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        
        if (showShareItem)
        {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio152805_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
    
	/**
	 * After the write-settings screen returns, the pending sound request continues to the storage
	 * permission step when the permission was granted, and is dropped otherwise.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_SOUND_PERMISSION)
		{
			if (canWriteSettings())
			{
				if ((pendingPermRequest != -1) && (pendingPermAction != -1))
				{
					checkStoragePermission(pendingPermRequest, pendingPermAction);
				}
			}
			else
            {
                pendingPermRequest = -1;
                pendingPermAction = -1;
            }
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	/**
	 * Dispatches the music control buttons.
	 */
	@Override
	public void onClick(View view)
	{
        if (view == null)
        {
            return;
        }
        
		switch (view.getId())
		{
			case R.id.play:
                if (audioService != null)
                {
                    // The service playlist may have a modified shuffle list, so make sure they remain in sync
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    
                    // Plays the list's current index, or index 0 when there is no list.
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    
                    startIntent.putExtra("com.beldatec.suara.hobby.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
					
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
				
				break;
			case R.id.pause:
                if (audioService != null)
                {
    				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
				break;
			case R.id.stop:
                if (audioService != null)
                {
    				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
				break;
			// With the service on another list, prev and next only move this list's current index
			// and redraw, without touching playback.
			case R.id.prev:
			    if (isPlayingThisPlaylist())
			    {
			    	startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			    }
			    else
			    {
			        // The service isn't playing this playlist, so just change the playlist's current track
			        if (playlist != null)
			        {
			            playlist.previous();
			            
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null)
			            {
			                adapter.notifyDataSetChanged();
			            }
			        }
			        else
		            {
		                Toast.makeText(Audio152805.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            }
			    }
				break;
			case R.id.next:
			    if (isPlayingThisPlaylist())
                {
			    	startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
			    else
			    {
			        // The service isn't playing this playlist, so just change the playlist's current track
			        if (playlist != null)
			        {
			            playlist.next(Playlist.AdvanceReason.MANUAL);
			            
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null)
			            {
			                adapter.notifyDataSetChanged();
			            }
			        }
			        else
                    {
                        Toast.makeText(Audio152805.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
			    }
				
			    break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			}
			default:
				break;
		}
	}
	
    /**
     * Dispatches track context menu choices; the item id carries the track position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
	{
        int trackIndex = item.getItemId();
        
        // Items with id -1 do not belong to the track menu and go straight to the superclass.
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId();
        
        if (groupId == MENU_GROUP_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem trackItem = playlist.getItem(trackIndex);
                
                if (trackItem != null)
                {
                    pendingItem = trackItem;
                    // Showing the progress dialog triggers onPrepareDialog, which starts the
                    // lookup for pendingItem.
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            
            return true;
        }
        
		switch (groupId)
		{
			// Setting a sound needs write-settings permission first, then storage permission; the
			// same pair of steps applies to the ringtone, notification and alarm entries.
			case MENU_GROUP_RINGTONE:
		        if (showRingtoneItem)
		        {
					if (canWriteSettings())
					{
						checkStoragePermission(PERMISSION_REQUEST_WRITE_SETTINGS_RINGTONE, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_SETTINGS_RINGTONE, trackIndex);
					}
		        }
                
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (showNotificationItem)
                {
					if (canWriteSettings())
					{
						checkStoragePermission(PERMISSION_REQUEST_WRITE_SETTINGS_NOTIFICATION_SOUND, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_SETTINGS_NOTIFICATION_SOUND, trackIndex);
					}
                }
                
		        break;
            case MENU_GROUP_ALARM_SOUND:
                if (showAlarmItem)
                {
                    if (canWriteSettings())
					{
						checkStoragePermission(PERMISSION_REQUEST_WRITE_SETTINGS_ALARM_SOUND, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_SETTINGS_ALARM_SOUND, trackIndex);
					}
                }
		        break;
			case MENU_GROUP_SHARE:
			    if (showShareItem)
			    {
                    Intent sendIntent = null;
                    
			    	if (playlist != null)
		            {
		            	AudioItem audioItem = playlist.getItem(trackIndex);
		            	
		            	if (audioItem != null)
		            	{
							// The share text is built from the chosen item rather than the one
							// that is playing.
							String message = getNowPlayingText(audioItem);
                            
		                    if (message.length() == 0)
		                    {
		                    	message = getString(R.string.listening_to, AppNames.getName(this, themeIndex));
		                    }
				    		
		                	sendIntent = new Intent(Intent.ACTION_SEND);
		                	
		                	sendIntent.setType("text/plain");
		                	sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		            	}
		            	else
		                {
                            Toast.makeText(Audio152805.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
		            }
		            else
		            {
                        Toast.makeText(Audio152805.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            }
                    
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
			    }
			    
				break;
			// Downloads the track and plays it once the download is ready; live and
			// non-downloadable items are ignored.
			case MENU_GROUP_PRIORITY_PLAY:
			    if (playlist != null)
				{
		            AudioItem trackItem = playlist.getItem(trackIndex);
		            
					if ((trackItem != null) && trackItem.isDownloadable() && (trackItem.type.isLive() == false))
					{
                        // Each PendingIntent gets its own request code from RequestCodes.next, so
                        // the play intent and the playlist load intent do not replace one another.
                        int priorityPlayRequestCode = RequestCodes.next();
                        
                        // Start playing the track once it is ready
                        Intent priorityIntent = new Intent("com.beldatec.suara.hobby.audio.action.PLAY", null, this, AudioService.class);
                        priorityIntent.putExtra("com.beldatec.suara.hobby.extra.TRACK_INDEX", trackIndex);
                        priorityIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYER_TYPE", 0);
                        
                        if (playlist != null)
                        {
                            priorityIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYLIST_ID", playlist.id);
                        }
                        priorityIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYLIST_MANAGER_PREFIX", Audio152805_PlaylistManager.getPackagePrefix());
                        
						String trackTitle = trackItem.title;
						if (trackTitle != null && trackTitle.isEmpty() == false)
						{
							priorityIntent.putExtra("com.beldatec.suara.hobby.extra.TITLE", trackTitle);
						}
						
                        // The playlist load intent goes along so the list can be loaded before the
                        // track plays.
                        Intent loadPlaylistIntent = Audio152805_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        priorityIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        
                        PendingIntent pendingIntent = PendingIntent.getService(this, priorityPlayRequestCode,
                            priorityIntent, 0);
                        
                        if (pendingIntent != null)
						{
							// A bound cache service starts the download directly; otherwise a
							// DOWNLOAD intent with the autoplay intent starts the service.
							if (cacheService != null)
                            {
                                cacheService.startDownload(trackItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
								Intent cacheIntent = new Intent("com.beldatec.suara.hobby.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            
                            getEventKey();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                        	Toast.makeText(Audio152805.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
			    }
                
                break;
			case MENU_GROUP_PRIORITY_DOWNLOAD:
                if (playlist != null)
				{
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    
                    // Queues a download without playing; live and non-downloadable items are
                    // ignored.
                    if ((trackItem != null) && trackItem.isDownloadable() && (trackItem.type.isLive() == false))
                    {
                        if (cacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.beldatec.suara.hobby.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                        {
                            cacheService.enqueueDownload(trackItem.uri);
                        }
                    }
                }
                
                break;
			case MENU_GROUP_CANCEL_PRIORITY_DOWNLOAD:
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                
                break;
			// Both normal priority entries simply play the track.
			case MENU_GROUP_PRIORITY_NORMAL_PLAY:
			case MENU_GROUP_PRIORITY_NORMAL_DOWNLOAD:
				playTrack(trackIndex);
				
                getEventKey();
                getActivityTitleForAnalytics();
				break;
			case MENU_GROUP_PRIORITY_PAUSE:
                // Pause and stop act only when the chosen track is the current one of the list the
                // service is playing.
                if ((audioService != null) &&
                    isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				
				break;
			case MENU_GROUP_PRIORITY_STOP:
				if ((audioService != null) &&
                    isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
				break;
			// Resets the track's cache priority to 0; when it is the current track of the playing
			// list, playback also restarts from position 0.
			case MENU_GROUP_CANCEL_PRIORITY:
                if ((audioService != null) && (playlist != null))
                {
                    boolean isDirty = false;
                    
                    if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        
                        if (cacheService != null)
                        {
                            cacheService.setPriority(playlist.getPath(trackIndex), 0);
                        }
                        
                        isDirty = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPriority(playlist.getPath(trackIndex), 0);
                        
                        isDirty = true;
                    }
                    
                    if (isDirty)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                
                break;
			case MENU_GROUP_REMOVE_CACHE_ITEM:
                // Deletes the track's cache record through the bound service, or through a DELETE
                // intent when the service is not bound.
                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCacheItem(trackItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.beldatec.suara.hobby.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", trackItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                
                break;
			default:
				return super.onContextItemSelected(item);
		}
		
		return true;
	}
	
    /**
     * Sets up controls and the list, restores track info state, then obtains the playlist: built
     * directly from resources when no expansion is needed, otherwise through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio152805_activity_title);
		
		// The music controls are inflated from a stub; if inflation yields nothing the stub is
		// hidden.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			if (musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
        
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
        
		ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null)
		{
			previousButton.setOnClickListener(this);
		}
        
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
        
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
        
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		// Set up the recycler
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The layout must contain the recycler view, which is used without a null check.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
        {
            themeIndex = AppNames.getDefaultIndex(this);
        }

		// True when a track info dialog or a pending lookup is being restored.
		boolean trackInfoPending;

		// Restore the track info state
        if (savedInstanceState != null)
        {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
            
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            
            // A lookup in progress at save time counts as pending track info.
            if (pendingItem != null)
            {
                trackInfoPending = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
            
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }
        
        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // The auto-play track is consumed by the service connection or refreshList.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        
		reloadPending = false;
		
		// Unless the manager is loading, the playlist is either loaded or expanded through it, or
		// built directly from resource arrays when expansion isn't needed. Only the direct build
		// fills the list immediately; the other paths wait for manager broadcasts.
		if (Audio152805_PlaylistManager.isLoading(this) == false)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio152805_track_types, R.array.Audio152805_track_files);
			
			if (playlistExpandable)
			{
				// For example with no track info being restored the saved list may be up to one
				// day old; otherwise maxAge is 0.
				needRefreshAction = true;
				
				// Don't reuse a stale playlist unless track info is being restored
				loadPlaylist(((showingTrackInfo == false) && (trackInfoPending == false)) ? MAX_PLAYLIST_AGE : 0L);
			}
			else
			{
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_FOLDER;
                expander = expander.withResources(this, R.array.Audio152805_track_files, R.array.Audio152805_track_titles,
					R.array.Audio152805_track_descriptions, R.array.Audio152805_track_types);
				
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();  // Preserve the current mode in the new list
				expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                
                playlist = expander.build();
				
				refreshList();
			}
		}
		else
		{
			// While the manager is still loading, the expandable flag is recomputed only on a
			// fresh start, since recreation restores it from the bundle, and the spinner is shown
			// if expansion is running.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio152805_track_types, R.array.Audio152805_track_files);
			}
			
            if (Audio152805_PlaylistManager.isExpanding(this))
            {
				showRefreshSpinner();
            }
		}

		// Volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		
		// Default to the Toolbar theme colors
		applyToolbarColors(-1);
    }
	
	/**
	 * Builds the two track info dialogs; their content and the lookup are filled in by
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId)
	{
		Dialog dialog;
		
		switch (dialogId)
		{
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							// Both closing paths clear showingTrackInfo so the dialog is not
							// restored after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling while a lookup runs stops the task and clears its state; with
						// no task nothing is cleared here.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(dialogId);
				break;
		}
		
		return dialog;
	}
	
    /**
     * Sets up the share and refresh actions; the refresh item is kept only when the playlist can
     * be expanded.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (showShareAction)
        {
			MenuItem share = menu.findItem(R.id.share);
            
			if (share != null)
            {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
            
            // Shows a spinner that was requested before the menu existed.
            if (progressRunning)
            {
                showRefreshSpinner();
            }
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
        
        return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
    public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
    public void onDestroy()
	{
        // The lookup task is cancelled so its listener does not post to a destroyed activity.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        // The blink ticks hold this activity until the blinker stops.
        blinker.stop();
		
		super.onDestroy();
	}
	
	/**
	 * Handles toolbar and overflow actions; items not handled here go to the superclass.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
		
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                
                break;
            case R.id.refresh:
            {
                // The list position is saved before a refresh so it can be restored once the new
                // list arrives.
                saveListPosition();
                expandPlaylist();
                
                getEventKey();
                getActivityTitleForAnalytics();
				handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
                }
                
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
                }
                
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
                }
                
                break;
            case R.id.share:
            {
                String shareText = "";
                
                // Prefers the service's now-playing text plus a public URI; otherwise the list's
                // current item; otherwise a generic message with the app name. For example, with
                // nothing playing and no current index the text is listening_to with the app name.
                if ((audioService != null) &&
                    audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && nowPlaying.equals(getString(R.string.no_track)) == false)
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.showsPath())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        
                        shareText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    AudioItem selected = playlist.getCurrentItem();
                    shareText = getNowPlayingText(selected);
                }
                
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppNames.getName(this, themeIndex));
                }
                
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
				handled = true;
                
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
		
        return handled || super.onOptionsItemSelected(item);
    }
	
	/**
	 * Saving the list position here means a later restore returns to the same row.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		
		saveListPosition();
		
        retainedInstance = false;
	}
    
    /**
     * Fills DIALOG_TRACK_INFO from the trackInfo fields, hiding each section whose text is empty,
     * or starts the lookup for DIALOG_GETTING_TRACK_INFO.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        
        if (dialogId == DIALOG_TRACK_INFO)
        {
            // Nothing is filled when the dialog is not meant to be showing or its view was not
            // inflated.
            if ((showingTrackInfo == false) || (trackInfoView == null))
            {
                return;
            }
            View container;
            TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null)
            {
                titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle :
                    getString(R.string.track_has_no_title));
            }
            
            container = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
            
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
            {
                if (container != null)
                {
                    container.setVisibility(View.VISIBLE);
                }
                
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                
                if (text != null)
                {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (container != null)
                {
                    container.setVisibility(View.GONE);
                }
                
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }
            
            container = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView)trackInfoView.findViewById(R.id.album_text);
            
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
            {
                if (container != null)
                {
                    container.setVisibility(View.VISIBLE);
                }
                
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                
                if (text != null)
                {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (container != null)
                {
                    container.setVisibility(View.GONE);
                }
                
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }
            
            container = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView)trackInfoView.findViewById(R.id.year_text);
            
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
            {
                if (container != null)
                {
                    container.setVisibility(View.VISIBLE);
                }
                
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                
                if (text != null)
                {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (container != null)
                {
                    container.setVisibility(View.GONE);
                }
                
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }
            
            container = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
            {
                if (container != null)
                {
                    container.setVisibility(View.VISIBLE);
                }
                
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                
                if (text != null)
                {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (container != null)
                {
                    container.setVisibility(View.GONE);
                }
                
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }
            
            container = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView)trackInfoView.findViewById(R.id.description_text);
            
			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
            {
                if (container != null)
                {
                    container.setVisibility(View.VISIBLE);
                }
                
                if (line != null)
                {
                    line.setVisibility(View.VISIBLE);
                }
                
                if (text != null)
                {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
					
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Need to delay scrolling or the layout after a device rotation isn't completed yet
						scrollView.post(new Runnable()
						{
							@Override
							public final void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
                }
            }
            else
            {
                if (container != null)
                {
                    container.setVisibility(View.GONE);
                }
                
                if (line != null)
                {
                    line.setVisibility(View.GONE);
                }
                
                if (text != null)
                {
                    text.setVisibility(View.GONE);
                }
            }
            
            return;
        }
        else if (dialogId == DIALOG_GETTING_TRACK_INFO)
        {
            // Without an item there is nothing to look up, so the dialog is cleared from a posted
            // runnable after preparation finishes.
            if (pendingItem == null)
            {
                if (handler != null)
                {
                    handler.post(new ClearPendingRunnable(this));
                }
                return;
            }
            
            final AudioItem item = pendingItem;
            
            // Live streams use the remote lookup unless their address failed last time, in which
            // case an empty info dialog is shown straight away.
            if (item.type.isLive())
            {
                if (isNewHtml(item.uri))
                {
                    final RemoteInfoTask2.ResultListener listener = new RemoteResultListener(this, item);
                    
                    pendingItem = item;
                    RemoteInfoTask2 shoutcastTask = new RemoteInfoTask2(listener);
                    metadataTask = shoutcastTask;
                    shoutcastTask.execute(new String[]{item.uri});
                }
                else
                {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
                
                return;
            }
            
            pendingItem = item;
            final TrackInfoListener listener = new MetadataResultListener(this, item);
            
            // Asset tracks are read from the app's assets, prefixed with the playlist folder when
            // one is set; for example folder "f" and URI "a.mp3" open "f/a.mp3".
            if (item.isAsset())
            {
				AssetInfoTask assetTask = new AssetInfoTask(listener);
				metadataTask = assetTask;
				
				try
				{
					String filePath = item.uri;
					String folder = playlist.folder;
					if ((folder != null) && "".equals(folder) == false)
					{
						filePath = folder + "/" + filePath;
					}
					
					assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
				}
				catch (IOException e)
				{
					e.printStackTrace();
                    // When the asset can't be opened, the task is never started. The failure
                    // runnable closes the progress dialog and shows an error toast.
                    metadataTask = null;
                    pendingItem = null;
                    
                    if (handler != null)
                    {
                        handler.post(new TrackInfoFailureRunnable(this, item));
                    }
				}
            }
            else
            {
                // Other tracks are looked up remotely by URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                metadataTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
            }
        }
    }
	
    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; an unrecognised
     * repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null)
			{
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				int shuffleModeId = currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
							R.id.shuffle_mode_on;
				
				MenuItem itemToSet = shuffleSubMenu.findItem(shuffleModeId);
				if (itemToSet != null)
				{
					itemToSet.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null)
			{
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				
				switch (currentRepeatMode)
				{
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				
				MenuItem itemToSet = repeatSubMenu.findItem(repeatModeId);
				if (itemToSet != null)
				{
					itemToSet.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
    }
	
    /**
     * Finishes the storage permission step: a grant sets the sound for the pending position, a
     * denial or an empty result array does nothing, and the pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
    	boolean permissionGranted;
    	
        switch (requestCode)
        {
            case PERMISSION_REQUEST_WRITE_SETTINGS_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                permissionGranted = (grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted)
                {
                    setRingtone(pendingPermAction, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_SETTINGS_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                permissionGranted = (grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted)
                {
                    setRingtone(pendingPermAction, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_SETTINGS_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                permissionGranted = (grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted)
                {
                    setRingtone(pendingPermAction, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        
        pendingPermRequest = -1;
        pendingPermAction = -1;
    }
	
	/**
	 * On return to an expandable playlist, an EXPANDED status triggers a fresh expansion and a
	 * SAVED status a reload of a list up to one day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.reset();
			
			PlaylistStatus status = Audio152805_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(MAX_PLAYLIST_AGE);
            }
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated with retained state; onPause clears the flag.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Saves the track info dialog state, pending lookup item, title text and refresh-spinner flags
	 * so onCreate can restore them.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
        super.onSaveInstanceState(savedInstanceState);
        
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is only read while the dialog is showing; otherwise the last stored
		// value is saved.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds both services, registers the three local receivers and refreshes the controls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// A bind is requested only once; bindRequested stays set until onStop unbinds.
		if ((serviceBound == false) && (bindRequested == false))
		{
			bindRequested = true;
            Intent startIntent = new Intent("com.beldatec.suara.hobby.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheBound == false)
		{
			bindService(new Intent("com.beldatec.suara.hobby.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The receivers use local broadcasts, so only broadcasts sent within this app through
		// LocalBroadcastManager reach them.
		if (audioReceiver == null)
		{
			IntentFilter statusIntentFilter = new IntentFilter("com.beldatec.suara.hobby.broadcast.STATE_CHANGED");
		    statusIntentFilter.addAction("com.beldatec.suara.hobby.broadcast.NOW_PLAYING_TEXT_CHANGED");
			statusIntentFilter.addAction("com.beldatec.suara.hobby.broadcast.POSITION_CHANGED");
			statusIntentFilter.addAction("com.beldatec.suara.hobby.broadcast.TRACK_CHANGED");
			statusIntentFilter.addAction("com.beldatec.suara.hobby.broadcast.ERROR");
			statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, statusIntentFilter);
            }
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.beldatec.suara.hobby.SetRingtoneService.ERROR");
		    ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
		}
        
		if (playlistReceiver == null)
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.beldatec.suara.hobby.Audio152805.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.beldatec.suara.hobby.Audio152805.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.beldatec.suara.hobby.Audio152805.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        playlistIntentFilter.addAction("com.beldatec.suara.hobby.Audio152805.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.beldatec.suara.hobby.Audio152805.PlaylistManager.broadcast.ERROR");
		    playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
            }
		}
        
        updatePlaybackUi();
	}
	
	/**
	 * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
	 * sync task, unbinds both services and unregisters the receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (playlistExpandable && (Audio152805_PlaylistManager.isSaving(this) == false))
		{
			savePlaylist();
		}
        
		if (syncTask != null)
		{
			syncTask.cancel(true);
			syncTask = null;
		}
        
        if (serviceBound || bindRequested)
        {
            // Unbinding is also done when the bind was requested but not yet connected, matching
            // the bind made in onStart or playTrack.
            unbindService(serviceConnection);
            
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        
        // Unregister for broadcasts
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Null out UI elements that won't be restored
        titleView = null;
        seekBar = null;
        
        hideRefreshSpinner();
	}
	
	/**
	 * A real background colour also paints the music controls, then the controls are retinted from
	 * tintBase.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int tintBase)
	{
		if (backgroundColor != -1)
		{
			toolbarSwatchColor = backgroundColor;
			
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		
		applyToolbarColors(tintBase);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
