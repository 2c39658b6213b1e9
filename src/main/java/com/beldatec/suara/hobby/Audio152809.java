/*
 * Shows one audio playlist in a RecyclerView with player controls, and hands the actual playback
 * to a bound AudioService and the download state to a bound AudioCacheService. The playlist comes
 * from Audio152809_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * with local broadcasts that PlaylistManagerReceiver turns into a new `playlist`, a sync with the
 * service and an adapter refresh. Playback broadcasts reach AudioServiceReceiver, which updates
 * the seek bar, the buttons and the title, and `progressUpdater` polls the position once a second
 * while a track plays. Shuffle and repeat modes are stored in shared preferences and copied onto
 * both the local and the service playlist. onStart binds both services and registers the
 * receivers; onStop saves the playlist, cancels CacheSyncTask, unbinds and unregisters.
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

public class Audio152809 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistAdapterListener, PlaylistAdapter.PlaylistAdapterContextListener {

    /**
     * Preferences file that holds only the shuffle and repeat modes (through getPrefs). The list
     * position and player state go to the activity's own getPreferences file instead, so the two
     * sets of keys never share a file.
     */
    private static final String SHARED_PREFS_FILENAME = "com.beldatec.suara.hobby.AudioActivity";

    /**
     * Written by saveListPosition together with the list index, as the playback state name and the
     * current index of the local playlist at the time the activity pauses or refreshes.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * Row to scroll back to: saveListPosition stores the first completely visible row, and
     * restoreListPosition reads it with a default of 0, so a first launch starts at the top.
     */
    private static final String KEY_LIST_INDEX = "listIndex";

    /**
     * Bundle keys used by onSaveInstanceState and onCreate. KEY_GETTING_TRACK_INFO holds the
     * parcelable pendingTrackItem, not a flag; if it is present on restore, the track info fetch
     * is treated as still in progress.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Playlist file name sent to the playlist manager with every LOAD, EXPAND and SAVE request, so
     * all three work on the same stored copy.
     */
    private static final String PLAYLIST_FILENAME = "Audio152809_playlist.json";
    private static final String EXTRA_FILENAME = "com.beldatec.suara.hobby.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TRACK_INDEX = "com.beldatec.suara.hobby.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.beldatec.suara.hobby.extra.PLAYER_TYPE";

    /**
     * Ids for the managed dialogs: onCreateDialog builds each one once until removeDialog is
     * called, and onPrepareDialog runs on every show, which is where the track info fetch is
     * started.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen. It differs from the codes 1 to 3 that the
     * storage permission request uses, so onActivityResult and onRequestPermissionsResult can tell
     * the two steps apart.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set by serviceConnection when the bind completes and cleared in onDestroy. Nearly every use
     * checks it for null, because the bind is asynchronous and the UI can act before it arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connection until onStop unbinds or the service disconnects;
     * onStart binds again only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop; it holds a reference
     * to this activity through its `activity` field.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    // Track info dialog fields.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details the progress dialog is fetching. It is saved in the bundle, so after
     * recreation onPrepareDialog starts the fetch again for the same item.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose status request last failed with code -1 or -3; hasNewStatus refuses to
     * query that URL again and the dialog shows empty stream info instead. Volatile so that a
     * write made from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    /**
     * When true, the first track is played as soon as both the playlist and the service exist;
     * refreshAdapter and onServiceConnected each clear it once they act on it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh progress had to be shown before the options menu existed;
     * onCreateOptionsMenu shows it then. It survives recreation through the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set only for playlists
     * that can be expanded.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheOperation pendingStatusTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate picks the default index from AppNames; the share actions use it to name
     * the app when there is no track to describe.
     */
    int stationId = -1;
    /**
     * Pending ringtone request that spans the permission prompts: the request code is the context
     * menu group (1 to 3) and the index is the playlist row. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting accent and tint colours, replaced in applyThemeColors once the theme or the toolbar
     * swatch supplies real ones.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * bindRequested is set as soon as bindService is called, before any connection arrives, so
     * onStart does not bind twice and onStop still unbinds a bind that has not yet completed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Current phase of the paused-time blink; each tick of the blinker applies it and then flips
     * it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread; the fetch
     * callbacks use it to show and remove dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no track should
     * start on its own.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks that follow cover the
            // case where the reference returns null.
            audioService = (AudioService) ((AudioServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refreshes the controls first, so the seek bar, times and title show the service's
            // state before any playlist change below.
            updatePlayerUi();

            // A service that is already paused on this playlist makes the elapsed time blink, just
            // as a Paused broadcast would.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service holds a non-empty playlist that matches ours, and its
                // instance is adopted so both sides share one current index and state; it holds a
                // non-matching one, and nothing changes so its playback goes on; or it holds none,
                // and ours is handed to it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the service's playlist if it is the same as the loaded one.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resetting startPosition and turning auto-play off keeps the service from
                        // resuming or starting on its own just because it received a playlist.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent takes priority over autoPlayPending.
                // Both are cleared after use so that a later refreshAdapter does not start
                // playback again. This only runs when the playlist is already loaded; otherwise
                // refreshAdapter handles it when the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder type as the audio service; the reference is used without a null check.
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // setCurrentFile is called before mergeAndDeleteFile, and CacheSyncTask starts only
            // after both calls, so the sync reads whatever cache state those two calls leave.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio152809_cache.dat");

            // A new task for each connection, because an AsyncTask runs only once; the activity
            // reference is set before execute because doInBackground reads its fields.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio152809.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Clears the pending status operation, since it belongs to the service that has just
            // gone away.
            pendingStatusTask = null;
        }

    };

    // Toggles the visibility of the current time view while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it. Starting from false, the first
            // tick hides the time and the second shows it again. The null check covers ticks that
            // arrive before the time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }

    });

    /**
     * Polls the service once a second while a track plays. It reposts itself only while isPlaying
     * is true, so pausing or stopping ends the loop without an explicit cancel.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // -1 is the service's value for a position it does not know; the text then
                    // shows "0:00" instead of a formatted -1.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Builds the share text for one item as "title (artist, album, year)", leaving out empty parts
     * and the brackets when all three are empty. The URI is appended when the item shows its path,
     * and the bare URI is used when there is no title. The result is always passed through the
     * listening_to string resource.
     */
    private String getListeningText(AudioItem audioItem) {
        String messageText = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean isArtist = (artist != null && artist.length() > 0);
                boolean isAlbum = (album != null && album.length() > 0);
                boolean isYear = (year != null && year.length() > 0);

                // Example: title "Song", artist empty, album "Best", year "1999" takes the isAlbum
                // branch and gives "Song (Best, 1999)"; with all three empty the text is just
                // "Song".
                if (isArtist || isAlbum || isYear) {
                    messageText = title + " (";

                    if (isArtist) {
                        messageText += artist;

                        if (isAlbum) {
                            messageText += ", " + album;
                        }

                        if (isYear) {
                            messageText += ", " + year;
                        }
                    } else if (isAlbum) {
                        messageText += album;

                        if (isYear) {
                            messageText += ", " + year;
                        }
                    } else if (isYear) {
                        messageText += year;
                    }

                    messageText += ")";
                } else {
                    messageText = title;
                }

                // The path is added after a space, and only for titled items; an untitled item
                // already uses the URI itself as its whole text.
                if (audioItem.showsPath()) {
                    if (messageText.length() > 0) {
                        messageText += " ";
                    }

                    messageText += audioItem.uri;
                }
            } else {
                // Without a title, only the URI is used. A null or empty URI leaves the text
                // empty, which is still formatted into listening_to below.
                String url = audioItem.uri;

                if (url != null && url.length() > 0) {
                    messageText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, messageText);
    }

    // The request code is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound.
    private void requestRingtonePermission(int requestCode, int position) {
        // Stored before any prompt, so the rationale dialog's callback and
        // onRequestPermissionsResult can act on the same request later.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        // Without the permission, the result arrives in onRequestPermissionsResult, with the same
        // request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the system request is made only after the user presses OK;
            // the other button or a cancel clears the pending request so that a later result
            // cannot apply it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio152809.this,
                                            new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                            pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }

                        });
                return;
            }

            // Without a rationale the system prompt is shown at once, and its outcome arrives in
            // onRequestPermissionsResult under this same code.
            ActivityCompat.requestPermissions(this,
                    new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
            return;
        }

        // The permission is already granted, so the sound is set right away; the codes match the
        // context menu groups, and any other code does nothing.
        switch (requestCode) {
        case 1:
            setAsSound(position, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsSound(position, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file. A saved copy older than
     * maxAgeMillis is presumably not used; the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.beldatec.suara.hobby.Audio152809.PlaylistManager.action.LOAD", null, this,
                Audio152809_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcastText;

        // The info is compared by reference with what empty() returns, so only that exact object,
        // or null, is treated as having no stream data.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            String lineBreak = System.getProperty("line.separator");

            // Example: title "Live" and description "Jazz" give "Live", two line breaks, then
            // "Jazz"; an empty description leaves just the item title.
            trackInfoTitle = shoutcastInfo.getDescription().length() > 0
                    ? audioItem.title + lineBreak + lineBreak + shoutcastInfo.getDescription() : audioItem.title;

            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each taken from the ShoutcastInfo fields and
            // formatted with a string resource.
            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineBreak)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners),
                            Integer.valueOf(shoutcastInfo.uniqueListeners))).append(lineBreak)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(shoutcastInfo.peakListeners))).append(lineBreak)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(shoutcastInfo.maxListeners))).append(lineBreak)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }

        // Artist, album and year are cleared because this path has no tag data; only the
        // tag-reading fetch in onPrepareDialog fills them.
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        // The fetch has finished, so the task and pending item are cleared first; otherwise a
        // later cancel or onSaveInstanceState would still see the stale fetch.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // Posted, because this method is reached from a fetch callback; the dialog work runs
            // on the main thread, where the progress dialog is removed before the info dialog is
            // shown.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewStatus(audioItem.uri);
                }

            });
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            int color;

            // SEQUENTIAL draws the shuffle icon in the plain tint colour, and SHUFFLE keeps the
            // current drawable and uses the accent colour to mark it as active.
            switch (shuffleMode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = tintColor;
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            // The local playlist is reshuffled and redrawn only when shuffle is turned on;
            // switching back to SEQUENTIAL just changes the mode field.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's playlist is reshuffled only when there is no local playlist or its
            // tracks differ. A service playlist with the same tracks, which includes the adopted
            // instance that was shuffled just above, keeps its current order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", the key loadShuffleMode reads, and written with
                // commit, which writes synchronously before the toast is shown.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            int color;

            // OFF shows the plain repeat icon in the tint colour; ONE_TRACK switches to the
            // repeat-one icon; ALL_TRACKS keeps the plain icon. Both active modes end with the
            // accent colour filter applied at the end.
            switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = tintColor;
                break;

            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;

            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service, the local playlist, the icon and the preferences, in that
        // order. A null or empty message, as the options menu passes, shows no toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under "REPEAT_MODE", the key loadRepeatMode reads.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener; callers tell them apart by comparing `which` with
        // BUTTON_POSITIVE, and any other value counts as a refusal.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when the service is playing this activity's playlist; while another
        // playlist plays, this screen shows Play. The buttons are looked up on first use and then
        // cached.
        boolean showPause = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cacheFileExists(String key) {
        // False when the cache service is not bound or the key is null or empty; otherwise it
        // checks whether the file at the service's path for the key exists on disk.
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getItemPath(key)).exists();
    }

    private boolean hasNewStatus(String audioUrl) {
        // A null URL counts as having no new status, and the URL that last failed counts as
        // known-bad, so the stream is not queried again.
        return audioUrl != null && !audioUrl.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // The pending request is stored so that onActivityResult can continue with the same group
        // and row once the user returns from the system screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Opens the system screen where the user can let this app write
                            // settings; the result returns under REQUEST_WRITE_SETTINGS.
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.beldatec.suara.hobby"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    /**
     * Hands newPlaylist to the service and carries the service's current track and playback state
     * over to it. If the service already plays a different playlist, the method returns early and
     * the service keeps its own playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Both callers assign the field before calling, so `playlist` here is newPlaylist.
                // An identical service playlist needs no index carry-over; only the state is
                // copied.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one beyond the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created once and reused, so a quick series of messages replaces the
            // text instead of queueing separate toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(int bodyTextColor) {
        // -1 means no colour was supplied; the colour is then derived from the toolbar theme's
        // background. Without a toolbar theme the accent keeps its previous value.
        if (bodyTextColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                bodyTextColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
                accentColor = bodyTextColor;
            }
        } else {
            accentColor = bodyTextColor;
        }

        // The tint, used for the shuffle and repeat icons, defaults to the accent and becomes a
        // secondary colour over the toolbar background when a toolbar theme exists.
        tintColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(accentColor);
        }
    }

    private void setAsSound(int position, int soundType) {
        // Checks external storage, the playlist, the row and the track type in that order, and
        // each failure shows its own long toast. Only a stored, non-live item reaches
        // SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;

                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones are refused on devices without telephony; notification and alarm
                    // sounds are still allowed there.
                    if (!isPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item, the playlist's asset folder and the
                    // RingtoneManager type; its outcome is broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
                Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void playTrackAt(int position) {
        // The current index is set even when playback cannot start, so the list still shows the
        // chosen row.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at the position and the service is
        // bound. recyclerView must already exist, as it is used without a check.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play action is sent to the service class with the track index, after the
            // playlist has been handed over without auto-play.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, position);
            startService(intent);

            // Clearing the cached title view makes the next updatePlayerUi take the service's
            // now-playing text, since that method replaces the title whenever the view is not
            // cached.
            trackTitleView = null;

            // When not yet bound, the same intent is used to bind; onServiceConnected then
            // refreshes the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeLabel(int soundType) {
        int resId;

        switch (soundType) {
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
            // Only the three RingtoneManager types used by setAsSound are valid; any other type
            // throws.
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }

        return getString(resId);
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText, which is saved in the bundle and compared with the
        // no_track string in several places.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Rebuilds the playlist from the resource arrays through the playlist manager. A fresh
        // template with the stored modes and this class name is registered first, then the manager
        // builds from the arrays and saves the result to the playlist file.
        Intent intent = new Intent("com.beldatec.suara.hobby.Audio152809.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio152809_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio152809/playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio152809_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.FILES_RES_ID", R.array.Audio152809_track_files);
        intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio152809_track_titles);
        intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio152809_track_descriptions);
        intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio152809_track_types);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.beldatec.suara.hobby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh spinner stays visible until a PLAYLIST_EXPANDED broadcast, or an ERROR
        // broadcast with ERROR_EXPANDING, hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. Auto-play starts only when
     * the service is stopped, or paused on a different playlist. Either way the request is then
     * cleared.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio152809));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved row is restored every time the list data is replaced, so a reload keeps the
        // user's place.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                // Example: the service is paused on this same playlist, so nothing starts and the
                // paused track is kept; stopped, or paused on another list, starts the requested
                // track.
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }

                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }

            // Cleared only when both the playlist and the service exist; otherwise the request
            // waits for onServiceConnected.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode returns OFF when nothing is stored, so the playlist and service fallbacks
        // are reached only when the preferences are unavailable.
        Playlist.RepeatMode repeatMode = loadRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: stored preference, then the local playlist, the service,
        // and finally SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored string is not the name of a RepeatMode constant.
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws if the stored string is not the name of a ShuffleMode constant.
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private void restoreListPosition() {
        // Reads the activity-scoped preferences, not getPrefs, matching where saveListPosition
        // writes.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int position = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example with an empty list or no row fully visible, is stored as 0.
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, firstCompletelyVisibleItemPosition);
                    // The playback state and current index are added only when a playlist exists,
                    // and are written in the same commit as the row.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private boolean isPlayingThisPlaylist() {
        // The main test used by the controls and the receivers: false when either side is missing,
        // or when the service holds a playlist that does not match this one.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M, apps could write system settings without asking, so this is true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on devices
        // without a cellular radio, makes this false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshAction() {
        boolean pending;

        // Before the menu exists, the progress is only remembered in progressWhenReady, and
        // onCreateOptionsMenu calls this method again once the item is found.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu is not ready yet, so show the progress once it is created.
            pending = true;
        }

        progressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    private void updatePlayerUi() {
        // The seek bar is looked up again on each call, since onStop clears the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Two paths: the service plays this playlist, and the bar, times and title follow it;
            // otherwise everything is reset to zero and the "no track" text.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view was not cached, there is no status
                    // yet, or it still shows "no track", so a message set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    String timeText;

                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);
                    int totalTime = audioService.getDuration();
                    setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");

                    // Starts the once-a-second poll; progressUpdater keeps reposting only while
                    // the service plays.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh; it seeks the service only when it
                // still plays this playlist, and otherwise just moves the time text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Updating the seek bar from code also calls this.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) { }

                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Another playlist is playing, or none: the bar is disabled, the times are zeroed,
            // blinking stops and the list is redrawn so no row looks active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.beldatec.suara.hobby.Audio152809.PlaylistManager.action.SAVE", null, this,
                Audio152809_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, PLAYLIST_FILENAME);

        // The playlist is handed over through a static field before the SAVE intent is started;
        // the manager writes that object to PLAYLIST_FILENAME.
        Audio152809_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void stopBlinking() {
        // The time is made visible again because the blinker may have stopped during its hidden
        // phase. Nothing happens while the time view has not yet been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id is the row position;
        // onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneEnabled && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio152809_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent screen can be reached, with the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen: if the permission is now granted and a request
        // is pending, it continues to the storage step; if not, the request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
        case R.id.play:
            // Play hands this playlist to the service, then asks it to play the current index, or
            // 0 without a playlist, with player type 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.pause:
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case R.id.prev:
            // When the service plays this playlist, it moves to the previous track; otherwise only
            // the local current index moves and the list is redrawn, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.next:
            // Same split as Prev: the service advances itself, or the local index advances with
            // MANUAL as the reason.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.indicator_shuffle:
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast confirms the new mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

        case R.id.indicator_repeat:
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
            switch (repeatMode) {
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

        default:
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set in onCreateItemContextMenu; -1 marks entries
        // that belong to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        // Groups 1 to 3 first make sure system settings can be written, then ask for storage
        // permission. Each step either continues at once or resumes in onActivityResult or
        // onRequestPermissionsResult, and setAsSound runs at the end of the chain.
        case 1:  // ringtone
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(1, position);
                } else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;

        case 2:  // notification sound
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, position);
                } else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;

        case 3:  // alarm sound
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, position);
                } else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;

        case 4:  // share
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // The listening text of the selected row is shared as plain text; the
                        // app-name fallback covers an empty result.
                        String messageText = getListeningText(audioItem);
                        if (messageText.length() == 0) {
                            messageText = getString(R.string.listening_to, AppNames.getName(this, stationId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, messageText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case 6:  // track info
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Only the item is recorded here; onPrepareDialog for the progress dialog
                    // starts the actual fetch.
                    pendingTrackItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        // Downloads the track and then plays it: the play intent for AudioService carries the row,
        // playlist id, manager prefix, title and a PendingIntent that reloads the playlist, and is
        // wrapped in a PendingIntent that the cache service is given for when it auto-plays.
        case 11:  // download and play
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    // PendingIntent matching ignores extras, so each PendingIntent gets its own
                    // request code from RequestCodes.next(); a reused code could return an older
                    // PendingIntent with an earlier track index.
                    int requestCode = RequestCodes.next();
                    Playlist thisPlaylist = playlist;
                    String title = audioItem.title;

                    Intent playIntent = new Intent("com.beldatec.suara.hobby.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);

                    if (thisPlaylist != null) {
                        playIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYLIST_ID", thisPlaylist.id);
                    }

                    playIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio152809_PlaylistManager.getActionPrefix());

                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.beldatec.suara.hobby.extra.TITLE", title);
                    }

                    Intent loadIntent = Audio152809_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.beldatec.suara.hobby.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (pendingIntent != null) {
                        // With the cache service bound, the download is started directly;
                        // otherwise the service is started with a DOWNLOAD intent that carries the
                        // same URI and auto-play PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent serviceIntent = new Intent("com.beldatec.suara.hobby.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12:  // download
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive()) {
                    // Plain download without auto-play, through the bound service or, when not
                    // bound, a DOWNLOAD intent with AUTOPLAY false.
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.beldatec.suara.hobby.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.beldatec.suara.hobby.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.enqueueDownload(audioItem.uri);
                    }
                }
            }
            break;

        case 13:  // cancel download
            // Cancelling needs the bound cache service; without it the entry does nothing.
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case 14:  // play
        case 15:
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 16:  // pause
            // Pause and stop act only on the row that is the service's current track in this same
            // playlist; any other row is ignored.
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:  // stop
            if (audioService != null && playlist != null
                    && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case 18:  // reset
            if (audioService != null && playlist != null) {
                boolean changed = false;

                // For the current track, playback seeks to 0 and the cache priority is reset; for
                // other rows only the priority is reset, which needs the cache service.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setPriority(playlist.getPath(position), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setPriority(playlist.getPath(position), 0);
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

        case 19:  // delete from cache
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    // Deletes the cached copy, directly on the bound service or through a DELETE
                    // intent when it is not bound.
                    if (audioCacheService == null) {
                        Intent intent = new Intent("com.beldatec.suara.hobby.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.beldatec.suara.hobby.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteCacheItem(audioItem.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        // Every handled group reports the selection as consumed; only unknown groups and -1 ids go
        // to super.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio152809_activity_title);

        // These provide the player controls for the bottom of the screen.

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The player controls are inflated from the stub into the layout; if inflation yields no
        // view, the stub is hidden.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list size does not depend on its content, so layout can skip re-measuring the
        // RecyclerView when the adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            // gettingTrackInfo starts as the saved "showing" flag and becomes true when a pending
            // fetch item was saved. Either case makes the playlist load below skip the saved copy.
            gettingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // The saved title is shown at once, before the service connects and updatePlayerUi
            // runs.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A track index from the launching intent, played once both the playlist and the
            // service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading, as after recreation mid-load, no new request is
        // made; the pending broadcast delivers the result.
        if (!Audio152809_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio152809_track_types,
                    R.array.Audio152809_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Skip the cached copy while a track info dialog is being restored.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built directly from the resource arrays,
                // with the stored modes, and shown without a round trip through the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio152809/playlist_4";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio152809_track_files,
                        R.array.Audio152809_track_titles, R.array.Audio152809_track_descriptions,
                        R.array.Audio152809_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; after recreation the bundle has
                // already restored them.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio152809_track_types,
                        R.array.Audio152809_track_files);
            }

            // An expansion still running from before recreation keeps the refresh spinner visible.
            if (Audio152809_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust music volume while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog clears the flag, so a later recreation does not
                            // show it again.
                            showingTrackInfo = false;
                        }

                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }

                    })
                    .create();

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the running fetch and drops the pending
                    // item, so neither its result nor a restore brings the dialog back.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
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

        // Share is pinned to the action bar with its icon; otherwise the item is removed from the
        // menu.
        if (shareInActionBar) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and progress deferred by
        // showRefreshAction is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancel any pending track info background task before the activity is destroyed.

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        // Dropping the service reference stops later callbacks of this instance from calling into
        // it.
        audioService = null;
        // The blink ticks hold this activity until the blinker stops.
        blinker.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemSelected;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemSelected = true;
            break;

        case R.id.refresh:
            // The list position is saved before the expansion replaces the list, so refreshAdapter
            // can scroll back to it.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            itemSelected = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemSelected = true;
                break;
            }
            itemSelected = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemSelected = true;
                break;
            }
            itemSelected = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemSelected = true;
                break;
            }
            itemSelected = false;
            break;

        case R.id.share:
            String messageText = "";

            // Sharing prefers the service's now-playing text, plus the path when the item shows
            // one; the local current item is used only when the service has no track.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();

                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    messageText = getString(R.string.listening_to, title);
                }

                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.showsPath()) {
                    if (messageText.length() > 0) {
                        messageText += " ";
                    }

                    messageText += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                messageText = getListeningText(playlist.getCurrentItem());
            }

            // Any empty result, including a service title that equals "no track", falls back to
            // naming the app.
            if (messageText.length() == 0) {
                // Share the name of the app if there's no audio item to refer to.
                messageText = getString(R.string.listening_to, AppNames.getName(this, stationId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
            startActivity(shareIntent);
            itemSelected = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // Returns false even after changing the mode, so super.onOptionsItemSelected also
            // receives the shuffle items.
            itemSelected = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            itemSelected = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            itemSelected = true;
            break;

        default:
            itemSelected = false;
            break;
        }

        return itemSelected || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and player state on each pause, so a later start or refresh can
        // scroll back.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:
            // Nothing is filled while the dialog is not meant to show or its view has not been
            // inflated yet.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View header, line;

            header = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each section (artist, album, year, stream info, description) shows its heading, rule
            // and text only when its value is non-empty, and hides all three otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            header = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Shoutcast

            header = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Description

            header = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (header != null) header.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll offset is applied in a posted runnable, after the text has been
                    // laid out, so it can reach positions below the first screen.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {

                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }

                        });
                    }
                }
            } else {
                if (header != null) header.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            break;

        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem audioItem = pendingTrackItem;

            // Without an item there is nothing to fetch; the removal is posted so that it runs
            // after the show that called this method.
            if (audioItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    });
                }

                return;
            }

            // Live streams query the stream status, unless that URL failed before, in which case
            // the dialog opens at once with empty stream info.
            if (audioItem.type.isLive()) {
                if (hasNewStatus(audioItem.uri)) {
                    pendingTrackItem = audioItem;

                    RemoteInfoTask2 shoutcastTask = new RemoteInfoTask2(new RemoteInfoTask2.ResultListener() {

                        @Override
                        public void onResult(ShoutcastInfo info) {
                            showTrackInfo(audioItem, info);
                        }

                        @Override
                        public void onError(String url, int statusCode) {
                            // Only status codes -1 and -3 mark the URL as bad; other failures
                            // allow a later retry. On error the progress dialog stays open until
                            // the user cancels it.
                            if (statusCode == -1 || statusCode == -3) {
                                lastBadHtml = url;
                            }
                        }

                    });
                    trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(new String[] { audioItem.uri });
                    return;
                }

                showTrackInfo(audioItem, ShoutcastInfo.empty());
                return;
            }

            pendingTrackItem = audioItem;

            TrackInfoListener infoLoadedListener = new TrackInfoListener() {

                @Override
                public void onTrackInfo(final TrackInfo info) {
                    // The tag title wins over the item's; the description is the item's
                    final String title = (info != null && info.title != null && info.title.length() > 0) ? info.title : audioItem.title;
                    final String album = (info != null) ? info.album : "";
                    final String artist = (info != null) ? info.artist : "";
                    final String year = (info != null) ? info.year : "";
                    final String description = audioItem.description;
                    // Cleared before posting, so a save or cancel after this point no longer sees
                    // a running fetch.
                    trackInfoTask = null;
                    pendingTrackItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }

                        });
                    }
                }

            };

            // Items stored in the app's assets are read from the playlist's folder, or from the
            // asset root when the folder is empty; everything else is fetched from its URI.
            if (audioItem.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(infoLoadedListener);
                trackInfoTask = assetTask;

                try {
                    String filePath = audioItem.uri;
                    String folder = playlist.folder;
                    String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                    assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                } catch (IOException e) {
                    e.printStackTrace();

                    trackInfoTask = null;
                    pendingTrackItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                fillTrackInfo(audioItem, ShoutcastInfo.empty());
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }

                        });
                    }
                }
                return;
            }

            RemoteInfoTask remoteTask = new RemoteInfoTask(infoLoadedListener);
            trackInfoTask = remoteTask;
            remoteTask.execute(new String[] { audioItem.uri });
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                // Ticks the submenu entry that matches the current shuffle mode, and below the one
                // that matches the repeat mode, on every menu preparation.
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                case ONE_TRACK:
                    menuItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    menuItemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }

                MenuItem checkedItem = subMenu.findItem(menuItemId);

                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes equal the context menu groups, and the row comes from
        // pendingTrackIndex, stored before the prompt. Denial does nothing, and the pending
        // request is cleared in every case.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on restart: a status of EXPANDED rebuilds the list,
        // while SAVED reloads the file with a maximum age of 86400000 ms, one day.
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio152809_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
        // Marks that a configuration change is retaining state; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved so the progress dialog can restart its fetch after recreation.
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise the last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View infoView = trackInfoView.findViewById(R.id.scrollview);

            if (infoView != null) {
                trackInfoScrollY = infoView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START intent unless a bind is already live or requested, so repeated starts
        // do not stack connections.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.beldatec.suara.hobby.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.beldatec.suara.hobby.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are registered with LocalBroadcastManager, so they only get broadcasts
        // sent inside this app; each is created once per start and released in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beldatec.suara.hobby.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.beldatec.suara.hobby.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.beldatec.suara.hobby.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.beldatec.suara.hobby.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.beldatec.suara.hobby.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.beldatec.suara.hobby.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.beldatec.suara.hobby.Audio152809.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.beldatec.suara.hobby.Audio152809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.beldatec.suara.hobby.Audio152809.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.beldatec.suara.hobby.Audio152809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.beldatec.suara.hobby.Audio152809.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Resets the controls to their idle state until the service connection delivers real data.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved when the screen stops, unless the manager is already
        // saving.
        if (playlistExpandable && !Audio152809_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a bind request is pending, so a connection that has not arrived
        // is not left open; both flags are reset for the next onStart.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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

        // The cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int bodyTextColor) {
        // -1 means the swatch supplied no toolbar colour; the text colour is still applied, and
        // applyThemeColors treats -1 there the same way.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.beldatec.suara.hobby.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.beldatec.suara.hobby.Audio152809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the new list replaces the old one: the service gets the loaded
                // list only if it had none or was playing the old local list.
                boolean setOnService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio152809_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The loaded list takes the current stored modes, is synced with the service,
                    // shown, and saved back to the playlist file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeIcons();
                    savePlaylist();

                    if (setOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // A service paused on this playlist makes the elapsed time blink, as on a
                    // fresh connection.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.beldatec.suara.hobby.Audio152809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy, so the list is rebuilt from the resource arrays.
                expandPlaylist();
                return;
            }

            if ("com.beldatec.suara.hobby.Audio152809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, without the save, since the manager already
                // saved after expanding. The spinner is hidden whether or not a list arrived.
                boolean setOnService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio152809_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateModeIcons();

                    if (setOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshAction();
                return;
            }

            // Reduces to the ERROR action; valueOf throws if the status extra is not the name of a
            // PlaylistStatus constant.
            if (!"com.beldatec.suara.hobby.Audio152809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.beldatec.suara.hobby.Audio152809.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.beldatec.suara.hobby.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                    }
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service plays another playlist, so this screen
            // does not reflect that playback.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.beldatec.suara.hobby.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.beldatec.suara.hobby.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

                // valueOf needs the state extra to be the exact name of a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                // Preparing shows the new title and the pause button, stops blinking and zeroes
                // the position before the track starts.
                case Preparing:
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
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // A stopped service clears the title unless it already reads "no track".
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    // Playing refreshes the whole player UI, which also restarts the once-a-second
                    // position poll.
                    updatePlayerUi();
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

                // The list is redrawn after each state change so the rows can show the new play
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.beldatec.suara.hobby.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Seeks made by the service move the bar and the time text; the position
                    // defaults to 0 when the extra is missing.
                    int progress = intent.getIntExtra("com.beldatec.suara.hobby.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                return;
            }

            if ("com.beldatec.suara.hobby.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.beldatec.suara.hobby.extra.NOW_PLAYING_TEXT");

                // Empty text becomes "no track". While the service is stopped, any other new text
                // is replaced with an empty title, unless "no track" is already shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
                return;
            }

            // Reduces to the ERROR action, whose message replaces the title.
            if (!"com.beldatec.suara.hobby.broadcast.TRACK_CHANGED".equals(action)
                    && "com.beldatec.suara.hobby.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.beldatec.suara.hobby.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    // Brings the cache state of the playlist items in line with the player and the files on disk.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the cache connection before execute; the background work reads the playlist and
         * both services through it.
         */
        Audio152809 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Nothing is done without a playlist and a bound cache service. The result tells
            // onPostExecute whether any cache entry changed.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // Items in another playlist are compared with AudioItem.empty(), so no row
                    // counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The cancel check on every iteration lets onStop end the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;
                        boolean isCurrent = audioItem.isSameTrack(currentItem);

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            // A complete entry stays complete only while caching is enabled and
                            // its file exists. A downloaded but not yet complete entry becomes
                            // complete when its file is present, and otherwise goes back to NONE.
                            if (cacheItem.complete) {
                                if (!(cacheEnabled && activity.cacheFileExists(url))) {
                                    activity.audioCacheService.setItemComplete(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cacheFileExists(url)) {
                                    activity.audioCacheService.setItemComplete(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued entries are enqueued again when downloads are allowed; a play
                            // state on any row other than the service's current track is reset to
                            // STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                    activity.audioCacheService.enqueueDownload(audioItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track takes the service's state: STREAMING or PLAYING while
                        // it plays, PAUSED while paused. A stopped service leaves the entry
                        // unchanged.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState playState;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playState = CacheItem.CacheState.STREAMING;
                                } else {
                                    playState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                playState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(url, playState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service only the complete and downloaded flags are
                    // reconciled with the files on disk; play states are left alone.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        String url = audioItem.uri;

                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                            if (cacheItem.complete) {
                                if (cacheEnabled && activity.cacheFileExists(url)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemComplete(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (cacheEnabled && activity.cacheFileExists(url)) {
                                    activity.audioCacheService.setItemComplete(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            }

                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // The list is redrawn only when the task was not cancelled and at least one cache
            // entry changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
