package com.beldatec.suara.hobby;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * This activity displays a list of audio tracks and a media player with controls.
 *
 * The player shows the name of the current track, the current time and the
 * total time for the current track, provides play and pause buttons, previous and
 * next buttons, a seek bar that shows the current position within the track and
 * shuffle and repeat buttons.
 */
public class Audio152819 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.PlaylistAdapterListener,
        PlaylistAdapter.PlaylistAdapterContextListener {

    /**
     * Bundle key for trackInfoItem, the item whose details were still being fetched when state was
     * saved; onCreate reads it back and treats a non-null item as a track info dialog to restore.
     */
    private static final String STATE_STARTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Bundle key for statusText, the last text put on the title line; onCreate puts it back on
     * screen through setTrackTitle.
     */
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Bundle key for lastBadHtml, the stream URL that isNewHtml refuses so its metadata is not
     * fetched again after recreation.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Bundle key for showingTrackInfo; when it is true, onCreate passes a zero max age to the
     * playlist load instead of one day.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Bundle key for the track info scroll offset, taken from the dialog's scroll view in
     * onSaveInstanceState and applied again in onPrepareDialog.
     */
    private static final String STATE_SCROLL_Y = "TrackInfoScrollY";

    /**
     * This key and the five after it store the texts fillTrackInfo produced, so onPrepareDialog
     * can rebuild the same dialog after recreation without fetching anything again.
     */
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String STATE_TRACK_INFO_DESCRPTION = "TrackInfoDescription";

    /**
     * Bundle key for progressWhenReady, so a refresh spinner requested before the menu existed is
     * still started once the menu is created.
     */
    private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    /**
     * Bundle key for needRefreshAction; onCreate keeps the restored value when the playlist
     * manager is still loading.
     */
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Bundle key for playlistExpandable, restored alongside needRefreshAction in onCreate.
     */
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * One file name is passed to the playlist manager for load, expand and save, so all three work
     * on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio152819_playlist.json";

    /**
     * Serves as the storage permission request code, the context menu group id of the ringtone
     * entry and the case label that maps to RingtoneManager.TYPE_RINGTONE in
     * setSoundWithPermission and onRequestPermissionsResult.
     */
    private static final int RINGTONE_PERMISSION = 1;

    /**
     * Same three roles as RINGTONE_PERMISSION, mapped to RingtoneManager.TYPE_NOTIFICATION for the
     * notification sound entry.
     */
    private static final int AUDIO_PERMISSION = 2;

    /**
     * Same three roles as RINGTONE_PERMISSION, mapped to RingtoneManager.TYPE_ALARM for the alarm
     * sound entry.
     */
    private static final int ALARM_PERMISSION = 3;

    /**
     * Context menu group id for the track info entry; onContextItemSelected answers it by storing
     * the item and showing PROGRESS_DIALOG.
     */
    private static final int SHOW_TRACK_INFO = 6;

    /**
     * Managed dialog id for the track info AlertDialog, built in onCreateDialog and filled from
     * the trackInfo fields in onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;

    /**
     * Managed dialog id for the spinner shown while track details are read; its onPrepareDialog is
     * where the fetch task is started.
     */
    static final int PROGRESS_DIALOG = 3;

    /**
     * Last text given to setTrackTitle, kept even when the view is absent; refreshPlaybackUi and
     * the receivers compare it with the no_track string to tell a placeholder from a real title.
     */
    private String statusText;

    private static boolean isFirstRun = true;

    /**
     * Background color from onToolbarSwatchReady, applied to the music_controls layout.
     */
    private int toolbarColor;

    /**
     * True when Playlist.isExpandable reports that the track arrays need the playlist manager; it
     * gates loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again at the end of onPause.
     */
    private boolean retainingInstance;

    /**
     * Holds the track list; onCreate looks it up before anything reads it, and many methods use it
     * without a null check.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none; it is used up once, either
     * in onServiceConnected or in updatePlaylistView, whichever finds both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * Request to start track 0 once the service and playlist are ready; onCreate sets it false and
     * both consumers clear it after use.
     */
    private boolean autoPlayPending;

    /**
     * The list shown in the activity; replaced by lists the playlist manager loads or expands, and
     * by the service's own instance when onServiceConnected finds that they match.
     */
    private Playlist playlist;

    /**
     * True when the refresh spinner was asked for before refreshMenuItem existed;
     * onCreateOptionsMenu starts the spinner and startRefreshSpinner then clears the flag.
     */
    private boolean progressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; onCreate sets it equal to
     * playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * The refresh item kept from onCreateOptionsMenu, whose action view is expanded and collapsed
     * to show and hide the spinner.
     */
    private MenuItem refreshMenuItem;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheOperation cacheOperation;

    /**
     * Service object taken from the binder in onServiceConnected; it stays set through onStop and
     * is cleared only in onDestroy, so code running while the screen is stopped can still see it.
     */
    private AudioService audioService;

    /**
     * Non-null only between onStart and onStop; onStart uses the null check to register it once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Service object taken from the cache binder; meaningful only while cacheServiceBound is true.
     */
    private AudioCacheService cacheService;

    /**
     * Set when the cache connection completes and cleared in onStop or on disconnect; onStart
     * binds again only while it is false.
     */
    private boolean cacheServiceBound;

    /**
     * Non-null only between onStart and onStop, like audioServiceReceiver.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Reconciliation pass started on every cache connection and cancelled in onStop.
     */
    private CacheUpdateTask cacheTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Player type read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one showing instead
     * of queueing another.
     */
    private Toast toast = null;

    /**
     * The view lookups below are cached lazily; onStop clears seekBar and trackTitleView so the
     * next start looks them up again.
     */
    private SeekBar seekBar;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    /**
     * Tint for the player controls; replaced by applyToolbarColors before the controls are usually
     * seen.
     */
    private int primaryColor = 0xDFFFFFFF;

    /**
     * Tint for the shuffle and repeat icons in their off state; updateShuffleIndicator and
     * updateRepeatIndicator use primaryColor for the on state.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceConnected = false;

    /**
     * Set as soon as bindService is called, before the connection completes, so onStart and
     * playTrack do not bind twice and onStop still unbinds a connection that never finished.
     */
    private boolean bindRequested = false;

    /**
     * Set first in onCreate; every receiver registers through it, so only broadcasts sent inside
     * this app's process arrive.
     */
    private LocalBroadcastManager broadcastManager;

    // Keep the context menu and notification sound menu options enabled
    private boolean ringtoneEnabled = true;
    /**
     * These three flags and ringtoneEnabled decide which context menu entries
     * onCreateItemContextMenu adds and which ones onContextItemSelected acts on.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Keep the options menu items enabled
    private boolean showShareAction = true;

    /**
     * Shared by all instances; isParentReachable asks it about this activity with the "material"
     * argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Visibility the next blink tick applies to the current time; each tick flips it.
     */
    private boolean blinkVisible = false;

    /**
     * Bound to the thread that constructs the activity, which is the main thread; task callbacks
     * post dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    // Toggles the visibility of the current time
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies blinkVisible and then flips it, so two ticks make one
            // shown-and-hidden cycle; ticks before the time view is looked up do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second and moves the seek bar and current time text; it re-posts
     * itself only while the service is playing, so the loop ends on its own on pause or stop and
     * refreshPlaybackUi has to start it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the bar is then given -1, which
                // ProgressBar clamps to 0, and the time shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Callback for interacting with the AudioService.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Order matters here: the UI is refreshed, blinking is started for a paused track of this
        // list, the playlist is handed over or adopted, then any autoplay request runs, because
        // playTrack needs both the service and the list in place.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service. Because we have bound to an explicit
            // service that is running in our own process we can cast its
            // IBinder to a concrete class and directly access it.
            audioService = (AudioService) ((AudioServiceBinder) service).serviceReference.get();
            // Marks the binding as live so playTrack sends intents without binding again.
            serviceConnected = true;

            // start the progress bar to update the time
            refreshPlaybackUi();

            // The refresh above ran before this activity's playlist was handed to the service.
            // With an empty service it therefore shows the stopped "no track" state first. A
            // paused track of this playlist blinks its time.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Set the playlist for the service if we have one
            if (playlist != null && audioService != null) {

                // If the current playlist in the service matches this playlist,
                // then use the one the service has; this keeps the shuffle state
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks gets this list, with start position 0 and autoplay off,
                // so nothing starts playing just because the screen connected.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // There's no playlist in the service so set it
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    // Adopting the service's instance means this screen and the service share one
                    // Playlist object, shuffle order and current index included; the adapter is
                    // repointed so its rows show that same object.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit index wins over autoPlayPending, and both are cleared so a later
                // reconnect does not start playback again; for example AutoPlayTrack 2 plays the
                // third row once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    // Make sure it only happens once
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Update the shuffle and repeat icons
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps the old reference and bindRequested is left
        // as it was, so onStop still calls unbindService.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceConnected = false;
        }
    };

    /**
     * On connection the cache service is given its shared file name, the old file of this activity
     * is merged into it, and a new CacheUpdateTask brings the rows in line; a new task is built
     * each time because an AsyncTask can run only once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((AudioServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio152819_cache.dat");

            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio152819.this;
            cacheTask.execute();
        }

        // Clearing cacheServiceBound lets the next onStart bind again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            cacheServiceBound = false;
            cacheOperation = null;
        }
    };

    /**
     * Index used to look up the app name in AppNames for share text; -1 until onCreate sets it.
     */
    int themeId = -1;

    /**
     * Builds the share text "title (artist, album, year)" with only the parts that are present,
     * adds the URI when showsPath() allows, and falls back to the bare URI when the title is
     * empty. The result always goes through the listening_to string, even for a null item.
     */
    private String formatListeningText(AudioItem item) {
        String text = "";
        if (item != null) {

            text = item.title;
            if (text != null && text.length() > 0) {
                boolean hasArtist = false, hasAlbum = false, hasYear = false;

                String artist = item.artist;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }

                String album = item.album;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }

                String year = item.year;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                // Worked example: title "Song", empty artist, album "Live", year "1999" gives
                // "Song (Live, 1999)"; with all three parts empty no brackets are added at all.
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The URI is appended after one space only for items that report showsPath(), and
                // only on the path where a title exists.
                if (item.showsPath()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                // With no title, the URI alone is used and a null or empty URI becomes ""; no
                // brackets or extra path are added on this path.
                text = item.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                }
                else {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Before API 23 there is no runtime check for system settings, so writing counts as allowed;
     * from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean can = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        }
        return can;
    }

    /**
     * Stores the pending sound type and row, explains why the permission is needed, and on OK
     * opens the system write-settings screen for this app with request code 50; onActivityResult
     * picks the action up from the pending fields. Cancel, back or touching outside clears them.
     */
    private void requestWriteSettings(int permissionType, int which) {
        pendingPermissionCode = permissionType;
        pendingItemIndex = which;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,

                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI makes the settings screen open on this app's
                                // own entry.
                                intent.setData(Uri.parse("package:com.beldatec.suara.hobby"));
                                startActivityForResult(intent, 50);
                                break;
                            // The Cancel button shares this listener with OK, so it arrives here
                            // as BUTTON_NEGATIVE and forgets the pending action.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Forget about the permission
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * A device with no TelephonyManager, or one whose phone type is not PHONE_TYPE_NONE, counts as
     * having phone service; the result hides the ringtone menu entry and blocks setting a ringtone
     * on Wi-Fi-only devices.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Three outcomes: a rationale dialog before asking, a direct permission request, or, when
     * storage writing is already granted, setting the sound at once and clearing the pending
     * fields. The request code is the permission type, which is how onRequestPermissionsResult
     * knows which sound to set.
     */
    private void setSoundWithPermission(final int permissionType, final int which) {
        pendingPermissionCode = permissionType;
        pendingItemIndex = which;

        // First check whether we have permission to write to the external storage
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // We do not have permission, check whether we need to explain it to the user
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // We need to show a reason for needing permission and allow the user to cancel
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(
                                                Audio152819.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Forget about the permission
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            }
            else {
                // Request the permission without an explanation to the user
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionType);
            }
        }
        else {
            // We already have permission so do the action
            switch (permissionType) {
                case RINGTONE_PERMISSION:
                    setRingtone(which, RingtoneManager.TYPE_RINGTONE);
                    break;
                case AUDIO_PERMISSION:
                    setRingtone(which, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION:
                    setRingtone(which, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared only on this path; when a permission request is outstanding,
            // onRequestPermissionsResult clears them after it answers.
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Launch PlaylistManager to load the playlist if it is older than the given age
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Sends a LOAD request with the shared file name and the maximum age in milliseconds; the
        // manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second leads to
        // expandPlaylist.
        Intent managerIntent = new Intent("com.beldatec.suara.hobby.Audio152819.PlaylistManager.action.LOAD", null, this,
                Audio152819_PlaylistManager.class);

        // Add the file name
        managerIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        managerIntent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        // Start the service
        startService(managerIntent);
    }

    //================================================================================================
    // Track info

    int trackInfoScrollY;
    /**
     * The trackInfo fields are the dialog's state: fillTrackInfo sets the texts, trackInfoItem and
     * trackInfoTask describe a fetch in progress, and showingTrackInfo says whether the dialog is
     * up; all but the task are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched, null when no fetch is running; PROGRESS_DIALOG reads
     * it when it is prepared and onSaveInstanceState keeps it.
     */
    AudioItem trackInfoItem;
    /**
     * The fetch in progress, cancelled when the spinner is cancelled and in onDestroy;
     * showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog is meant to be visible; OK and cancel in the dialog clear
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Volatile so a URL written by a result callback on one thread is seen by isNewHtml reading it
     * on another.
     */
    volatile String lastBadHtml;

    /**
     * Receives the stream metadata for a live track
     */
    private class AudioTrackListener implements RemoteInfoTask2.ResultListener {

        /**
         * The item is captured when the request starts, so the dialog shows the track that was
         * asked about even if trackInfoItem changes in the meantime.
         */
        private final AudioItem originalItem;

        AudioTrackListener(AudioItem item) {
            originalItem = item;
        }

        @Override
        public void onResult(ShoutcastInfo metadata) {
            // Fills and shows the dialog with the stream metadata through showTrackInfo, which
            // moves the work onto the handler's thread.
            showTrackInfo(originalItem, metadata);
        }

        /**
         * Only status codes -1 and -3 record the URL; after that, preparing PROGRESS_DIALOG for
         * the same stream skips the fetch and shows the dialog with empty metadata at once.
         */
        @Override
        public void onError(String url, int statusCode) {
            // Remember the page so that it is not requested again
            if (statusCode == -1 || statusCode == -3) {
                lastBadHtml = url;
            }
        }
    }

    /**
     * Receives the tag information for an asset or remote track
     */
    private class AudioInfoListener implements TrackInfoListener {

        /**
         * The item is captured at request time for the same reason as in AudioTrackListener.
         */
        private final AudioItem originalItem;

        AudioInfoListener(AudioItem item) {
            originalItem = item;
        }

        /**
         * The TrackInfo argument is not read; the dialog is filled from the captured item alone
         * with empty stream metadata.
         */
        @Override
        public void onTrackInfo(TrackInfo info) {
            showTrackInfo(originalItem, ShoutcastInfo.empty());
        }
    }

    /**
     * Runnable that shows the track info for an item whose details could not be read
     */
    private class AudioInfoUpdater implements Runnable {
        /**
         * Posted when an asset cannot be opened, so the dialog still opens with whatever the item
         * itself carries.
         */
        private final AudioItem item;

        AudioInfoUpdater(AudioItem item) {
            this.item = item;
        }

        /**
         * Same steps as showTrackInfo's runnable: the spinner goes first, then the fields are
         * filled, the scroll is reset and the dialog is shown.
         */
        @Override
        public void run() {
            removeDialog(PROGRESS_DIALOG);
            fillTrackInfo(item, ShoutcastInfo.empty());
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Sets every trackInfo text field from the item and the optional stream metadata; sections
     * left empty are hidden by onPrepareDialog.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo metadata) {

        String shoutcast = "";

        // Compared by reference with ShoutcastInfo.empty(), so only that exact instance counts as
        // having no metadata.
        if (metadata != null && metadata != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");

            // A non-empty stream description goes under the title after a blank line; for example
            // title "Radio" with description "Jazz" gives "Radio", an empty line, then "Jazz".
            trackInfoTitle = metadata.getDescription().length() > 0 ?
                    item.title + eol + eol + metadata.getDescription() : item.title;

            // Builds one line each for online state, current and unique listeners, peak, maximum
            // and bitrate; a nonzero online value picks the online text.
            shoutcast += getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += eol;
            shoutcast += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
            shoutcast += eol;
            shoutcast += getString(R.string.metadata_peak_listeners, metadata.peakListeners);
            shoutcast += eol;
            shoutcast += getString(R.string.metadata_max_listeners, metadata.maxListeners);
            shoutcast += eol;
            shoutcast += getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
        }

        // Stays empty when there is no metadata, which makes onPrepareDialog hide the stream
        // section.
        trackInfoShoutcast = shoutcast;
        // Streams carry no artist, album or year, so their sections stay hidden; the tags of a file
        // are filled in by the top-level AudioInfoListener instead.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // The description always comes from the playlist item, with or without metadata.
        trackInfoDescription = item.description;
    }

    /**
     * Clears the task and item first so the fetch counts as finished, then posts the dialog work
     * to the handler, because results may arrive on a thread that must not touch dialogs.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The pause button is shown only when pause is asked for and the service is playing this same
     * list; otherwise play is shown, so exactly one of the two is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean pause) {

        boolean togglePause = pause && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (togglePause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (togglePause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Show a short toast
     * @param message - the message to display
     */
    private void showToast(String message) {
        // Null and empty messages are ignored; the single Toast is reused so quickly repeated
        // toggles replace the text instead of stacking toasts.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /*
     * Apply the colors to the player controls
     */
    private void applyToolbarColors(int color) {
        // A color of -1 means none was given, so the primary color is derived from the toolbar
        // theme's background; if the theme attribute does not resolve, primaryColor keeps its
        // previous value.
        if (color == -1) {
            // No color was given so use a color derived from the toolbar theme
            int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resourceId != 0) {
                int defaultColor = ThemeUtils.getThemeBackgroundColor(this, resourceId);
                primaryColor = ThemeUtils.getPrimaryColor(defaultColor);
            }

        }
        else {
            // Use the given color
            primaryColor = color;
        }

        // The accent starts equal to the primary color and becomes a secondary color derived from
        // the theme background and the primary color whenever the theme resolves.
        accentColor = primaryColor;
        int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            int colorPrimary = ThemeUtils.getThemeBackgroundColor(this, resourceId);
            accentColor = ThemeUtils.getSecondaryColor(colorPrimary, primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackView = (TextView)findViewById(R.id.track_title);
        if (trackView != null) {
            trackView.setTextColor(primaryColor);
        }
        // This local shadows the field, so the cached currentTimeView field is left as it was.
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the accent tint here, which is their off look; the indicator
        // methods switch to the primary tint when a mode is on.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }

    }

    /**
     * Bring the cache state of the tracks in line with the files and the player
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Has to be set before execute; doInBackground reads its fields without a null check.
         */
        Audio152819 activity;

        /**
         * Runs off the main thread and returns whether any cache entry changed. With a service it
         * also syncs the play states of rows; without one it only matches the complete and
         * downloaded flags to the files on disk.
         */
        @Override
        protected Object doInBackground(Object[] params) {

            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // Both settings are read once per pass, so a change during the pass takes effect
                // on the next one.
                boolean useCache = CacheSettings.isCacheEnabled();
                boolean enqueueDownloads = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null) {

                    // Play states are only touched when this list matches the service's list;
                    // otherwise currentItem is the placeholder AudioItem.empty() for the
                    // isSameTrack tests.
                    boolean changeHistoryStatus = activity.playlist.matches(activity.audioService.getPlaylist());
                    final AudioItem currentItem = changeHistoryStatus ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The cancel check stops the loop early once onStop cancels the task.
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackUrl = item.uri;

                        // Are we playing this track as part of this playlist?
                        boolean isCurrentTrack = item.isSameTrack(currentItem);

                        // If it is in the cache make sure we update the download status
                        if (activity.cacheService.hasItem(trackUrl)) {

                            CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
                            // A complete entry whose file is gone is marked incomplete; because
                            // fileExists is also false whenever caching is turned off, turning the
                            // cache off marks every complete entry incomplete.
                            if (cacheItem.complete) {
                                boolean fileExists = useCache && activity.cacheFileExists(trackUrl);
                                if (!fileExists) {
                                    // The file does not exist - mark it incomplete
                                    activity.cacheService.setItemComplete(trackUrl, false);
                                    changed = true;
                                }
                            }
                            else {
                                // A DOWNLOADED entry that is not yet complete is settled either
                                // way: a missing file resets it to NONE and an existing one marks
                                // it complete, and both count as a change.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = useCache && activity.cacheFileExists(trackUrl);
                                    if (!fileExists) {
                                        activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                    }
                                    else {
                                        // The file exists so mark it complete
                                        activity.cacheService.setItemComplete(trackUrl, true);
                                    }
                                    changed = true;
                                }
                            }

                            // The state is read from the CacheItem fetched at the top of this
                            // iteration.
                            CacheItem.CacheState status = cacheItem.state;

                            // Handle queued downloads
                            if (enqueueDownloads && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.cacheService.enqueueDownload(item.uri);
                                }
                            }

                            // Handle tracks that are marked as playing
                            else if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) {
                                if (!changeHistoryStatus || !isCurrentTrack) {
                                    // We are not playing this track as part of this playlist
                                    activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current track is marked STREAMING, PLAYING or PAUSED to
                        // match the service; in any other state it is left as it is.
                        if (changeHistoryStatus && isCurrentTrack) {
                            // Mark the current item as streaming, playing or paused
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(trackUrl,
                                            CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.cacheService.setItemStatus(trackUrl,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(trackUrl,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // There is no audio service
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackUrl = item.uri;
                        // If it is in the cache make sure we update the download status
                        if (activity.cacheService.hasItem(trackUrl)) {

                            CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);
                            if (cacheItem.complete) {
                                boolean fileExists = useCache && activity.cacheFileExists(trackUrl);
                                if (!fileExists) {
                                    // The file does not exist - mark it incomplete
                                    activity.cacheService.setItemComplete(trackUrl, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = useCache && activity.cacheFileExists(trackUrl);
                                if (!fileExists) {
                                    activity.cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                else {
                                    // The file exists so mark it complete
                                    activity.cacheService.setItemComplete(trackUrl, true);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns its boolean on every path, so the cast always finds a
            // Boolean.
            Boolean changedResult = (Boolean)result;
            // Refresh if anything changed
            if (!isCancelled()) {
                // The rows are repainted only when an entry changed and the task was not
                // cancelled.
                if (changedResult) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * False when there is no cache service or the key is null or empty; otherwise the file at the
     * cache service's path for that key is checked.
     */
    private boolean cacheFileExists(String key) {
        return cacheService != null && key != null && key.length() > 0
                && new File(cacheService.getItemPath(key)).exists();
    }

    /**
     * True for any non-null URL other than the last one that failed; only one failed URL is
     * remembered, so a second failure replaces the first.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Starts the periodic toggle of the current time; stopBlinking or onDestroy has to stop it.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The time is made visible again once the blinker stops.
     */
    private void stopBlinking() {
        // Both the blinker and the view must exist; the view is then forced visible, since
        // stopping during a hidden phase would otherwise leave the time hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the text for the track title text and save it
     *
     * @param text - the text
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so saved state and later
        // placeholder comparisons still see the newest text.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks up and caches the view on first use, and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total time view.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Only a read-write mount counts; read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type to its label for toast text; any other type throws
     * IllegalArgumentException, so callers pass only the three sound types.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Sound type and row waiting on a permission answer, both -1 when nothing is waiting; they
     * carry the request across the permission dialogs and the settings screen.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;

    /**
     * OK and Cancel share one listener that switches on the button id, while back or an outside
     * touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)

                .setMessage(message)

                // Set the "OK" button action
                .setPositiveButton(android.R.string.ok, listener)

                // Set the "Cancel" button action
                .setNegativeButton(android.R.string.cancel, listener)

                // Allow the user to cancel by any means
                .setOnCancelListener(cancelListener)

                // Show the built dialog
                .create()
                .show();
    }

    /**
     * Checks in order: storage is mounted, a playlist exists, the index is valid, the track is not
     * a live stream, and a ringtone is not being set on a device without phone service; then
     * SetRingtoneService gets the item, the folder and the sound type. Each failure shows a long
     * toast.
     */
    private void setRingtone(final int which, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem selectedItem = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLive()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        setRingtoneIntent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(Audio152819.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio152819.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // No external storage
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    // Playlist adapter callback handlers
    @Override
    public void onItemClick(int which) {

        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (which < 0) {
            return;
        }

        playTrack(which);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as its group id and the row index as its item id;
     * onContextItemSelected reads both back to know what to do and for which row.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int which) {

        if (playlist == null || !playlist.isValidIndex(which)) {
            return;
        }
        AudioItem selectedItem = playlist.getItem(which);

        if (selectedItem == null) {
            // With no item the header falls back to a fixed title and the track info entry is left
            // out.
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        else {
            menu.setHeaderTitle(selectedItem.title);
            // Show the TrackInfo context menu item
            menu.add(SHOW_TRACK_INFO, which, 0, R.string.audio_context_menu_track_info);
        }
        // The ringtone entry also requires phone service, matching the check in setRingtone.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(RINGTONE_PERMISSION, which, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(AUDIO_PERMISSION, which, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ALARM_PERMISSION, which, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            // Group 4 is the share entry, handled by case 4 in onContextItemSelected.
            menu.add(4, which, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Ask the audio service to play a track
     *
     * @param which - the index of the track to play
     */
    private void playTrack(int which) {

        // Set the current track in the playlist
        if (playlist != null) {
            // The list's current index is set before it is handed to the service, so the list and
            // the service agree on the track.
            playlist.setCurrentIndex(which);
        }

        // The item comes from the adapter; without an adapter, an item or a service, nothing is
        // sent. recyclerView must already be set, which onCreate guarantees.
        PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = audioListAdapter != null ? audioListAdapter.getItem(which) : null;

        if (item != null && audioService != null) {
            // Pass the playlist from the activity to the service
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start playing
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.beldatec.suara.hobby.extra.TRACK_INDEX", which);

            // startService keeps playback running after this screen unbinds.
            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi's title test pass, so the new
            // track's title replaces the old one.
            trackTitleView = null;

            // Without a live connection the play intent is also used to bind, and the UI refresh
            // waits for onServiceConnected.
            if (!serviceConnected) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    //================================================================================================
    // Receivers

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this screen's list, so another
         * list's playback never changes this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action of the intent
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore
               return;
            }
            else if ("com.beldatec.suara.hobby.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.beldatec.suara.hobby.extra.STATE");
                intent.getIntExtra("com.beldatec.suara.hobby.extra.PLAYER_TYPE", 0);
                // The state extra has to be a PlaybackState constant name; Enum.valueOf throws for
                // any other string, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Update the UI based on the state
                switch (state) {
                    // Only Paused blinks the time; every other state keeps it steady.
                    case Preparing:
                        // Preparing shows the now-playing text and the pause button and resets the
                        // time to "0:00" before any position arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped may come after onStop cleared seekBar, so the view is looked up
                        // again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is cleared on stop, while the no_track placeholder is left
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi also restarts the once-a-second position polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Update the recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.beldatec.suara.hobby.broadcast.POSITION_CHANGED".equals(action)) {
                // Set the displayed time
                if (seekBar != null) {
                    // The position is applied to the bar and the time text straight away, without
                    // waiting for the next poll.
                    int seekPosition = intent.getIntExtra("com.beldatec.suara.hobby.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.beldatec.suara.hobby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set the displayed text
                String text = intent.getStringExtra("com.beldatec.suara.hobby.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; when playback is stopped and a
                // real title is showing, the title is cleared instead. For example, "Song A"
                // arriving after a stop blanks the line.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // Playback is stopped
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.beldatec.suara.hobby.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.beldatec.suara.hobby.broadcast.ERROR".equals(action)) {
                // Set the displayed text to the error message
                String errorMessage = intent.getStringExtra("com.beldatec.suara.hobby.extra.ERROR_MESSAGE");
                // A null message leaves the current title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for cache service broadcasts
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action of the intent
            String action = intent.getAction();

            if ("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            }
            else if ("com.beldatec.suara.hobby.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }

        }
    }

    //================================================================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's answers: a loaded or expanded list replaces the screen's
         * list and is synced with the service, a list that could not be loaded is expanded from
         * resources, and an expanding error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the action of the intent
            String action = intent.getAction();

            if ("com.beldatec.suara.hobby.Audio152819.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // With && binding tighter than ||, the match fails only when there is no service
                // or when the service's non-null list differs from the old playlist; a service
                // with no list counts as matched, which is why audioService is non-null when
                // matchedPlaylist is used.
                boolean matchedPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    matchedPlaylist = false;
                }

                // Playlist was loaded from disk - update the UI
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio152819_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save the playlist to disk after changing the repeat and shuffle modes
                    savePlaylist();

                    // matchedPlaylist was decided against the old list, so a service already
                    // playing that list is moved onto the new one.
                    if (matchedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // Restores the blinking time when the screen reopens on a paused track of this
                    // list.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.beldatec.suara.hobby.Audio152819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was not saved - expand it
                expandPlaylist();
            }
            else if ("com.beldatec.suara.hobby.Audio152819.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same match test as for PLAYLIST_LOADED, against the list held before this
                // broadcast.
                boolean matchedPlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    matchedPlaylist = false;
                }

                // Playlist was expanded - update the playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio152819_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (matchedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops whether or not the manager returned a list.
                stopRefreshSpinner();
            }
            else if ("com.beldatec.suara.hobby.Audio152819.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.beldatec.suara.hobby.Audio152819.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.beldatec.suara.hobby.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status has to be a PlaylistStatus constant name; only ERROR_EXPANDING
                    // has a visible effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /*
     * Synchronize the service playlist with the UI playlist
     */
    private void syncServicePlaylist(Playlist instanceList) {
        // Needs both a service and a list; the list is always handed to the service at the end
        // except when the service holds a list that does not match.
        if (audioService != null && instanceList != null) {
            final Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.prepare();
                // A service list that is not identical but matches is rebuilt around the service's
                // current track: the stored index is kept when it still holds that item, otherwise
                // the item is searched by equality and then by URI.
                if (!oldPlaylist.isIdentical(playlist)) {
                    if (!oldPlaylist.matches(instanceList)) {
                        // A non-matching list means the service is busy with other tracks, so it
                        // keeps its own list.
                        return;
                    }
                    // Find the track the service is on in the new list
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentSong = audioService.getCurrentItem();
                        if (currentSong != null) {
                            // Worked example: after a reorder the service still says index 3 but
                            // is playing the track now found at 7 in the new list, so index 7
                            // becomes the current index.
                            index = instanceList.indexOf(currentSong);
                            if (index == -1) {
                                index = instanceList.indexOfUri(currentSong.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // Restore the current track index in the instance list
                    if (instanceList.isValidIndex(index)) {
                        instanceList.setCurrentIndex(index);
                    }
                }
                // Get the current state from the service
                instanceList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(instanceList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Update the recycler view with the latest track list
     */
    private void updatePlaylistView() {

        // Nothing is done before onCreate has set up the recycler view.
        if (recyclerView == null) {
            // The view is not ready
            return;
        }

        // The first call creates the adapter; later calls only swap the list into the existing
        // one, keeping it attached.
        if (recyclerView.getAdapter() == null) {

            // Set the new adapter on the recycler view
            RecyclerView.Adapter newAdapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio152819);
            recyclerView.setAdapter(newAdapter);

        }
        else {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row saved in onPause.
        restoreListPosition();

        // Autoplay is handled here when the service already exists; before it connects,
        // onServiceConnected handles it instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matchedPlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this plays when the service is stopped, or when it is
                // paused on a different playlist. autoPlayTrack is cleared below even if the test
                // fails, so the request is used up either way.
                if (audioService.isStopped() || audioService.isPaused() && !matchedPlaylist) {
                    playTrack(autoPlayTrack);
                }

                // Make sure it only happens once
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean matchedPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matchedPlaylist) {
                    playTrack(0);
                }
            }
            else {
                // Returns early so autoPlayPending is only cleared after a request was processed.
                return;
            }
            autoPlayPending = false;
        }


    }

    /**
     * Check to see if we are playing the list that is displayed
     * in the activity
     *
     * @return true if the service is playing the same list as the activity; false if not
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before the menu exists the request is only recorded; onCreateOptionsMenu starts the spinner
     * when it creates the refresh item.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears a request recorded while the menu was missing.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Set the progress bar to match the step and playing state of the audio service
     */
    private void refreshPlaybackUi() {

        // The seek bar is looked up again on every call because onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is enabled only while the service plays this list; otherwise the whole
            // player shows the stopped "no track" state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no cached title view or the saved
                    // text is empty or the no_track placeholder, so a message already showing
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    String timeText = "0:00";
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    // A duration of -1 is shown as "0:00".
                    int total = audioService.getDuration();
                    if (total != -1) {
                        timeText = TimeFormatter.format(total);
                    }
                    else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);
                    // Polling runs only while playing; progressRunnable keeps itself going after
                    // this first post.
                    if (audioService.isPlaying()) {
                        // Update the progress every second
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each refresh; only user drags seek, and only
                // when the service plays this list, while the time text follows the drag whenever
                // a service exists.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Set the state of the play and pause buttons
                updatePlayPauseButtons(audioService.isPlaying());

            }
            else {
                // Resets every part of the player and stops blinking, so no state from another
                // list stays on screen.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Update the recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds an initial list carrying the key, modes and class name, stores it as the manager's
     * current playlist, then sends EXPAND with the four resource array ids; the answer comes back
     * as PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        // Start PlaylistManager to expand the Playlist and save it to disk
        Intent intent = new Intent("com.beldatec.suara.hobby.Audio152819.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio152819_PlaylistManager.class);

        // Create the initial playlist and set it in the playlist manager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio152819/playlist_5";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The initial list is stored through the static setter before the EXPAND intent is sent.
        Audio152819_PlaylistManager.setCurrentPlaylist(expander.build());

        // Add the static array IDs to the intent
        intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio152819_track_files);
        intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio152819_track_titles);
        intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio152819_track_descriptions);
        intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio152819_track_types);

        // Add the file name
        intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Indicate whether to save to disk after expanding
        intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start the service
        startService(intent);

        // Display the refresh spinner while the playlist expands
        startRefreshSpinner();

    }

    /**
     * Hands the current list over through the static setter and sends SAVE with the shared file
     * name; the PLAYLIST_SAVED answer has no effect on the screen.
     */
    private void savePlaylist() {
        // Start PlaylistManager to save the playlist in the background
        Intent intent = new Intent("com.beldatec.suara.hobby.Audio152819.PlaylistManager.action.SAVE", null, this,
                Audio152819_PlaylistManager.class);

        // Add the file name
        intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio152819_PlaylistManager.setCurrentPlaylist(playlist);

        // Start the service
        startService(intent);
    }

    /**
     * SEQUENTIAL and unknown modes get the plain shuffle icon in the accent tint; SHUFFLE only
     * changes the tint to the primary color and keeps the current image.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the repeat icon in the accent tint, ONE_TRACK the repeat-one icon and ALL_TRACKS
     * the repeat icon, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the screen's list, updates the icon and stores the mode
     * name under "REPEAT_MODE", where getSavedRepeatMode finds it at the next launch.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Store the mode so it can be restored at the next launch
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the stored mode is in place before any following
                // read.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turning shuffle on reorders the screen's list and repaints it; switching back to SEQUENTIAL
     * only changes the mode field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately unless hasSameTracks finds it in this
            // activity's order, as when it is the list already shuffled above. This keeps it from
            // being shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        // Update the UI
        updateShuffleIndicator(shuffleMode);

        // Store the mode so it can be restored at the next launch
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Named preferences shared by every instance of this activity hold the shuffle and repeat
     * modes, while getPreferences, private to the activity, holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.beldatec.suara.hobby.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to row 0 when nothing is saved.
     */
    private void restoreListPosition() {
        // Restore the top row position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is, together with the playback state
     * name and the current track index; it runs in onPause and before a refresh.
     */
    private void saveListState() {

        // Save the top row position
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored preference wins; because getSavedShuffleMode returns SEQUENTIAL when nothing is
     * stored, the list and service fallbacks matter only when it returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same precedence as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Enum.valueOf throws if the stored string is not a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        return shuffleMode;
    }

    /**
     * Enum.valueOf throws if the stored string is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
        return repeatMode;
    }

    //================================================================================================
    // Methods inherited from AndromoActivity

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Call super method for logic common to all media activities
     */
    @Override
    public void onDelayedAdLoad() {
        // The banner is loaded into contentAdLayout after the shared logic in super.
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the list to the service first, then starts it at the list's current
            // index, or 0 without a list; nothing happens before the service has connected.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.beldatec.suara.hobby.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.beldatec.suara.hobby.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, the service moves to the previous track; otherwise
            // only the list's selection moves and the rows are repainted, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Only move the selection in the list
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Mirrors prev: the service advances only when it plays this list; otherwise the
            // selection moves with a MANUAL reason.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                // Only move the selection in the list
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so one tap switches between the two
            // modes.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycle through off, one track and all tracks
            switch (getRepeatMode()) {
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
        }
    }

    @Override
    public void onStart() {
        // The player type is read again at every start.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the audio engine
        if (!serviceConnected && !bindRequested) {
            // bindRequested is set before bindService, so a second start or a play tap cannot bind
            // twice while the connection is still pending.
            bindRequested = true;
            Intent serviceIntent = new Intent("com.beldatec.suara.hobby.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding repeats on each start until a connection sets cacheServiceBound.
        if (!cacheServiceBound) {
            bindService(new Intent("com.beldatec.suara.hobby.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when onStop has cleared them, so each start
        // registers them once.
        if (audioServiceReceiver == null) {
            // Create a local broadcast receiver to receive broadcast messages from the Audio Service
            IntentFilter audioServiceFilter = new IntentFilter("com.beldatec.suara.hobby.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.beldatec.suara.hobby.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.beldatec.suara.hobby.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.beldatec.suara.hobby.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.beldatec.suara.hobby.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Create a local broadcast receiver to receive broadcast messages from the Set Ringtone Service
            IntentFilter setRingtoneFilter = new IntentFilter("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.beldatec.suara.hobby.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Create a local broadcast receiver to receive broadcast messages from the Playlist Manager
            IntentFilter playlistManagerFilter = new IntentFilter("com.beldatec.suara.hobby.Audio152819.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.beldatec.suara.hobby.Audio152819.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.beldatec.suara.hobby.Audio152819.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.beldatec.suara.hobby.Audio152819.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.beldatec.suara.hobby.Audio152819.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Runs before the service connects, using whatever audioService still holds from an
        // earlier start, and may show the stopped layout until onServiceConnected refreshes again.
        refreshPlaybackUi();

    }

    @Override
    public void onStop() {

        // An expandable list is saved unless the manager is already saving, so the next start can
        // load it.
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio152819_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // cancel the cache operations that are running asynchronously
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }


        // The service is unbound once a bind was issued, connected or not. audioService itself is
        // kept until onDestroy.
        if (serviceConnected || bindRequested) {
            unbindService(audioConnection);
            serviceConnected = false;
            bindRequested = false;
        }
        // The cache binding is released here only when it completed.
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next lookups use the current layout.
        trackTitleView = null;
        seekBar = null;

        // Also clears a recorded spinner request, so it is not replayed after a restart.
        stopRefreshSpinner();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The item is saved only while a fetch is running, so the dialog can be fetched again
        // after recreation.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(STATE_STARTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the dialog's scroll view only while the dialog is
        // showing.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt(STATE_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(STATE_TRACK_INFO_DESCRPTION, trackInfoDescription);
        savedInstanceState.putBoolean(STATE_PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over state for a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Save the row position
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // The rest of this method, including AdManager.reset, runs only for expandable playlists.
        // A list built from resources is never reloaded here.
        if (!playlistExpandable) {
            return;
        }

        // Ads are reset only on this expandable path.
        AdManager.reset();

        // Load the playlist if necessary
        PlaylistStatus playlistStatus = Audio152819_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        }
        else if (playlistStatus == PlaylistStatus.SAVED) {
            // Only treat saved playlists older than one day as stale
            loadPlaylistIfStale(86400 * 1000L); // 24 hour * 3600 secs * 1000 msec
        }

    }

    @Override
    public void onDestroy() {

        // Cancel the track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // The service reference is dropped only here, since it is kept through onStop.
        audioService = null;

        // The blink ticks hold this activity until the blinker stops.
        blinker.stop();

        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int color) {

        // A background of -1 leaves the controls' background as it is; the foreground color goes
        // to applyToolbarColors, where -1 means derive it from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(color);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the shuffle mode item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem modeItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Check the repeat mode item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null) {
                // Starts at the off entry, so OFF and unknown modes check it.
                int itemId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one requestWriteSettings uses; with the permission now granted,
        // setSoundWithPermission resumes and may still ask for storage permission. super is called
        // for every request code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    setSoundWithPermission(pendingPermissionCode, pendingItemIndex);
                }
            }
            else {
                // Forget about the permission
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] results) {

        // The request code is the sound type from setSoundWithPermission; the first result
        // decides, and the row comes from pendingItemIndex.
        switch (requestCode) {
            case RINGTONE_PERMISSION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case AUDIO_PERMISSION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_PERMISSION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }

        // The pending action is dropped after any answer, granted or not.
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // Always shows the no_current_track message.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The repeat entries act only when a playlist exists; without one, handled stays false
            // and super receives the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            // The shuffle entries leave handled false, so super.onOptionsItemSelected also runs
            // for them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.refresh:
                // The list position is saved before expanding so it can be restored once the new
                // list arrives.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Share text comes from the service's now-playing title, leaving out the no_track
            // placeholder, plus the path when showsPath() allows; without a service track it comes
            // from the list's current item; if it is still empty, the app name is shared.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.showsPath()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = formatListeningText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getName(this, themeId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sharingIntent);
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio152819_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle the action command
        int which = item.getItemId();
        if (which == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id is the action.
        int action = item.getGroupId();
        switch (action) {
            // Showing PROGRESS_DIALOG starts the fetch in onPrepareDialog, which reads
            // trackInfoItem.
            case SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null) {
                        // Show track info
                        trackInfoItem = selectedItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;

            case RINGTONE_PERMISSION:
                if (ringtoneEnabled) {
                    // System settings permission is checked first, then storage permission inside
                    // setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(RINGTONE_PERMISSION, which);
                    }
                    else {
                        requestWriteSettings(RINGTONE_PERMISSION, which);
                    }
                }
                break;
            case AUDIO_PERMISSION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(AUDIO_PERMISSION, which);
                    }
                    else {
                        requestWriteSettings(AUDIO_PERMISSION, which);
                    }
                }
                break;
            case ALARM_PERMISSION:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(ALARM_PERMISSION, which);
                    }
                    else {
                        requestWriteSettings(ALARM_PERMISSION, which);
                    }
                }
                break;

            // Shares the selected row's text, falling back to the app name when the text is empty.
            case 4:
                // Share the track
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(which);
                        if (selectedItem != null) {
                            String text = formatListeningText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppNames.getName(this, themeId));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(Audio152819.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Audio152819.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                break;

            case 11:
                // Download the track and play it as soon as it is cached
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {

                        // A fresh request code keeps each PendingIntent distinct, since
                        // PendingIntent.getService with an equal intent and the same code would
                        // return the existing one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String trackTitle = selectedItem.title;

                        Intent playIntent = new Intent("com.beldatec.suara.hobby.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.beldatec.suara.hobby.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio152819_PlaylistManager.getActionPrefix());

                        // Add the track title for the notification
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.beldatec.suara.hobby.extra.TITLE", trackTitle);
                        }

                        // Lets the service load the playlist before playing
                        Intent loadIntent = Audio152819_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // The load intent is sent along so the service can load the stored
                        // playlist before playing from a PendingIntent.
                        playIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        // Package the play intent so it can be launched when the download completes
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // With a bound cache service the download starts directly; otherwise a
                            // DOWNLOAD intent starts the service with the same autoplay
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent getFileIntent = new Intent("com.beldatec.suara.hobby.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                getFileIntent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", selectedItem.uri);
                                getFileIntent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY", true);
                                getFileIntent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY_INTENT", pendingIntent);

                                // Start the cache service if it is not already started
                                startService(getFileIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            // Unable to start service
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download the track and keep it in the cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(selectedItem.uri);
                        }
                        else {
                            Intent getFileIntent = new Intent("com.beldatec.suara.hobby.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            getFileIntent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", selectedItem.uri);
                            getFileIntent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY", false);
                            // Start the cache service if it is not already started
                            startService(getFileIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Play the track
                playTrack(which);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause the track if the service is playing it
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(which)) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                // Stop the track if the service is playing it
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(which)) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Rewind the track to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPriority(playlist.getPath(which), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPriority(playlist.getPath(which), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete the track from the cache
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(which);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCacheItem(selectedItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.beldatec.suara.hobby.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups return true even when their checks left nothing to do.
        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each section, from artist to description, is shown with its heading and divider
                // only when its text is non-empty; an empty title shows the track_has_no_title
                // text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll is applied only when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Post this so the scroll happens after the layout
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY); // these are pixels
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }

                }
                break;
            case PROGRESS_DIALOG:

                AudioItem trackItem = trackInfoItem;
                // With no item there is nothing to fetch; the removal is posted so it runs after
                // the dialog has finished showing.
                if (trackItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                    return;
                }

                // Live streams fetch stream metadata unless the URL is the last one that failed,
                // in which case the dialog opens at once with empty metadata.
                if (trackItem.type.isLive()) {
                    if (isNewHtml(trackItem.uri)) {
                        trackInfoItem = trackItem;
                        RemoteInfoTask2.ResultListener trackListener = new AudioTrackListener(trackItem);
                        final RemoteInfoTask2 task = new RemoteInfoTask2(trackListener);
                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }
                    else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                }

                else {

                    trackInfoItem = trackItem;
                    // Non-live tracks are read either from app assets or remotely, with this
                    // listener filling the dialog in both cases.
                    TrackInfoListener infoListener = new com.beldatec.suara.hobby.AudioInfoListener(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String location = trackItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Worked example: folder "tracks" and URI "a.mp3" open the asset
                            // "tracks/a.mp3"; a null or empty folder opens the URI as is.
                            if (folder != null && !"".equals(folder)) {
                                location = folder + "/" + location;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(location);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new AudioInfoUpdater(trackItem));
                            }
                        }
                    } else {

                        final RemoteInfoTask infoTask = new RemoteInfoTask(infoListener);
                        trackInfoTask = infoTask;
                        infoTask.execute(trackItem.uri);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and then reused by showDialog until removeDialog drops
        // them; onPrepareDialog fills them on each show.
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        );
                return trackBuilder.create();
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the spinner stops the fetch and drops the dialog, but
                                // only while a fetch is running.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(PROGRESS_DIALOG);
                                }
                            }
                        });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the toolbar with its share icon when enabled, and removed
        // otherwise.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists, and a spinner recorded earlier is
        // started now that the item exists.
        if (needRefreshAction) {
            // Save the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                // Add the spinner
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first because onStart registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio152819_activity_title);

        // Show the player components
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from the stub; the button lookups that follow depend on them.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout file.
            stub.setInflatedId(View.NO_ID);

            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wires play, pause, prev, next, shuffle and repeat to onClick.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }


        // Create the recycler view and its layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // onCreate assumes the layout has the recycler view; later code uses it without null
        // checks.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            trackInfoItem = savedInstanceState.getParcelable(STATE_STARTING_TRACK_INFO);
            // A saved fetch item counts as a restore even when the dialog was not showing.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // Puts the saved title back on screen right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }

        // Launch the player if a track was requested
        Intent intent = getIntent();
        if (intent != null) {

            // The index is consumed when the service connects or in updatePlaylistView.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is loading, restored flags are kept; only a fresh start computes them,
        // and the spinner shows while it is expanding.
        if (Audio152819_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // The playlist is loading but we need to indicate we might expand it
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio152819_track_types,
                        R.array.Audio152819_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio152819_PlaylistManager.isExpanding(this)) {
                // Display the refresh spinner while the playlist expands
                startRefreshSpinner();
            }
        }
        else {

            // The playlist is not loading
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio152819_track_types,
                    R.array.Audio152819_track_files);
            // Expandable lists come from the manager, asynchronously, through
            // PlaylistManagerReceiver.
            if (playlistExpandable) {

                needRefreshAction = playlistExpandable;

                // Load the list if it is stale
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400 * 1000L : 0L;
                    // 24 hour * 3600 secs * 1000 msec
                loadPlaylistIfStale(maxAge);

            }
            else {

                // Create the playlist from the arrays which is faster than PlaylistManager
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio152819/playlist_5";
                expander = expander.withResources(this,
                        R.array.Audio152819_track_files,
                        R.array.Audio152819_track_titles,
                        R.array.Audio152819_track_descriptions,
                        R.array.Audio152819_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                updatePlaylistView();
            }
        }


        // Adjust the volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Apply the default colors to the player controls
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        // Layout the activity base class inflates; it must contain the stub, the controls and the
        // recycler ids used in onCreate.
        setContentView(R.layout.audio_main);
    }

}
