/*
 * Plays one held Playlist with a MediaPlayer inside a long-lived service. Pages bind to it to read
 * state and hand over playlists, and they start it with PLAY, PAUSE, STOP, NEXT and PREVIOUS
 * intents that onStartCommand dispatches. Every change of state, track, position, text or error
 * goes out as a local broadcast that pages follow. A PLAY that names a playlist the service does
 * not hold fires the request's load intent and waits; the PlaylistManager's worker later calls
 * onPlaylistLoaded, which is posted to the main thread like every other change here. While
 * playing, the service stays in the foreground with a notification.
 */
package com.beldatec.suara.hobby;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player, shared by all pages: bound with action START, started with the PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT actions. It plays the held playlist with a MediaPlayer and
 * broadcasts every change through LocalBroadcastManager.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Playback states; the mixed-case names travel as the STATE extra */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    private static final String ACTION = "com.beldatec.suara.hobby.audio.action.";
    private static final String BROADCAST = "com.beldatec.suara.hobby.broadcast.";
    private static final String EXTRA = "com.beldatec.suara.hobby.extra.";
    private static final String CHANNEL = "audio_player";

    /** The running service, for the PlaylistManagers' static calls */
    private static volatile AudioService running;

    /** ms offset for the next PLAY; reset to 0 once used */
    public int startPosition;

    private Playlist playlist;
    private boolean autoPlay;
    /**
     * Set by onPlaylistExpanded and cleared by setPlaylist. While it is set, a finished track ends
     * playback instead of advancing.
     */
    private boolean playlistOutdated;
    /** Id of the playlist that a PLAY request waits for, after it fired PLAYLIST_LOAD_INTENT */
    private String awaitedPlaylistId;
    /**
     * The index to play and the title to show once the awaited playlist arrives. Until then the
     * title replaces the now-playing text.
     */
    private int awaitedIndex;
    private String awaitedTitle;

    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    /**
     * True only between onPrepared and release. It guards every MediaPlayer call that needs a
     * prepared player.
     */
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Broadcasts the position once a second while Playing. It reposts itself and ends on its own
     * when the state leaves Playing; setState also removes any pending run.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
                intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
                send(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the main looper, so the position updater and the posted callbacks run on the same
        // thread that handles the start intents.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O on; earlier versions build the
        // notification without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so callbacks posted late find no service to change.
        running = null;
        release();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and only returns.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // PAUSE is ignored in every other state, so a PAUSE that arrives during Preparing
            // still lets the track start.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) || getPreviousAction().equals(action)) {
            if (playlist != null && playlist.size() > 0) {
                if (getNextAction().equals(action)) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                // While playing or preparing, the new track starts at once. Otherwise the old
                // player is released and only the shown track changes, left Stopped, so a later
                // PLAY with no index starts it.
                if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                    playTrack(playlist.getCurrentIndex());
                } else {
                    release();
                    currentItem = playlist.getCurrentItem();
                    setState(PlaybackState.Stopped);
                    trackChanged();
                }
            }
        }
        // The system does not recreate the service after killing it; pages start it again with
        // their next action.
        return START_NOT_STICKY;
    }

    /** PLAY: resumes a paused track, plays TRACK_INDEX, or first gets the playlist that the request names */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A request for another playlist, or for any playlist when none is held, waits for that
        // list instead of playing now.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            awaitedPlaylistId = playlistId;
            awaitedIndex = index;
            awaitedTitle = intent.getStringExtra(EXTRA + "TITLE");
            autoPlay = true;
            // The requested title shows at once, because getNowPlayingText prefers awaitedTitle
            // while a playlist is awaited.
            if (awaitedTitle != null) nowPlayingChanged();
            if (load != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load cannot happen, so the request stops waiting.
                    awaitedPlaylistId = null;
                }
            }
            return;
        }
        if (playlist == null) return;
        // With no index, the current track plays, or the first when none is current; for example,
        // currentIndex -1 gives 0.
        if (index == -1) index = Math.max(playlist.getCurrentIndex(), 0);
        // The paused player resumes only when it still holds that exact track. A different index
        // or a replaced list restarts from the beginning through playTrack.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // Any previous player is released first, so only one MediaPlayer is alive at a time.
        release();
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        // An index outside the list, or no list at all, broadcasts ERROR and leaves the service
        // stopped.
        if (item == null) {
            fail();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU awake while playing with the screen off; MediaPlayer needs the WAKE_LOCK
        // permission for this.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist folder and joined to it with one slash;
                // with no folder, the uri itself is the asset path. The descriptor may be closed
                // once setDataSource has taken its offset and length within the APK.
                try (AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)) {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
            } else if (item.type == AudioItem.TrackType.PLAYLIST) {
                // Playlist entries must be expanded into tracks before they reach the player; one
                // that was not fails like an unreadable track.
                throw new IOException("A playlist entry that was not expanded: " + item.uri);
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // Only URL tracks are looked up in the cache, so STREAM tracks always play from
                // the network. A cached path counts only if its file still exists; otherwise the
                // URL is streamed.
                String cached = (item.isDownloadable() && cache != null && cache.isCached(item.uri)) ? cache.getItemPath(item.uri) : null;
                if (cached != null && new File(cached).exists()) {
                    player.setDataSource(cached);
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            // Preparing and TRACK_CHANGED go out before prepareAsync, so pages show the new track
            // while it buffers.
            setState(PlaybackState.Preparing);
            trackChanged();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pending start position applies to this track only, and it is cleared whether or not it
        // was used.
        if (startPosition > 0) mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A list outdated by an expansion does not pick the next track until a page hands over the new one
        if (playlist != null && !playlistOutdated && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            // next has already moved the index by the repeat rules: the same index for ONE_TRACK,
            // and a wrap to the start for ALL_TRACKS.
            playTrack(playlist.getCurrentIndex());
        } else {
            // When there is no next track, as after the last one with repeat OFF, the service
            // stops.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    /** The current track cannot be played: ERROR, then stopped */
    private void fail() {
        // Unlike stop, this keeps the service running, so a page can show the error and play
        // again.
        release();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play_track));
        send(intent);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        // stopSelf ends only the started state; while pages are bound, the service stays alive.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Mirrors the state into the playlist, so a page that holds the same Playlist object can
        // read it without the service.
        if (playlist != null) playlist.playbackState = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        // PLAYER_TYPE is always 0 here.
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        send(intent);
        // The updater is removed on every change and reposted only for Playing, so exactly one
        // position loop runs.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            // Playing puts the service in the foreground with the notification. Paused and
            // Preparing leave the foreground state as it is, and Stopped removes it along with its
            // notification.
            startForeground(R.id.audio_player_notification, notification());
            handler.post(positionUpdater);
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    private Notification notification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            // A tap opens the activity whose class name is playlist.id, with fromNotification set
            // to true.
            Intent page = new Intent().setComponent(new ComponentName(this, playlist.id));
            page.putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, page, 0));
        }
        return builder.build();
    }

    private void trackChanged() {
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        nowPlayingChanged();
    }

    private void nowPlayingChanged() {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        send(intent);
    }

    private void send(Intent intent) {
        // An IntentFilter matches only if it lists every category of the intent, so receivers of
        // these broadcasts must include CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    // * * * Calls from the PlaylistManagers' worker threads

    /** A FRESH list was loaded; a PLAY request that waits for it plays its track now */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread, so the service fields change on the same thread as
        // onStartCommand.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Only the list that the pending PLAY asked for is taken. Other loads, and loads
                // that arrive after the wait ended, are ignored.
                if (service != null && loaded != null && loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
                    service.awaitedPlaylistId = null;
                    service.awaitedTitle = null;
                    service.setPlaylist(loaded);
                    // autoPlay is false when a page turned it off with setAutoPlay; the list is
                    // then held but not played.
                    if (service.autoPlay) service.playTrack(service.awaitedIndex);
                }
            }
        });
    }

    /** A list was expanded; the held list, if it is the same one, is outdated until a page hands over the new one */
    static void onPlaylistExpanded(final Playlist before) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service != null && service.playlist != null && service.playlist.matches(before)) {
                    // Only marks the held list. Playback keeps its current track and stops at its
                    // end until setPlaylist brings the new list.
                    service.playlistOutdated = true;
                }
            }
        });
    }

    // * * * Calls from the pages

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A list handed over by a page is current, so the outdated mark clears.
        playlistOutdated = false;
    }

    /** false: do not start playback on its own, such as a PLAY that waits for its playlist */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    /** A track is loaded: duration, position and title are valid */
    public boolean hasTrack() {
        return prepared && currentItem != null;
    }

    public String getNowPlayingText() {
        // While a PLAY waits for its playlist, its title wins. After that comes the track title,
        // and then the uri when the title is empty.
        if (awaitedPlaylistId != null && awaitedTitle != null) return awaitedTitle;
        if (currentItem == null) return getString(R.string.no_track);
        if (currentItem.title != null && currentItem.title.length() > 0) return currentItem.title;
        return currentItem.uri;
    }

    /** ms, or -1 when unknown */
    public int getPosition() {
        // Only a prepared player is queried; before prepare or after release the answer is -1.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** ms, or -1 when unknown */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** Playing from the network, not from a cached file */
    public boolean isStreaming() {
        // streaming stays true while paused, so a paused network track still counts as streaming.
        return streaming && state != PlaybackState.Stopped;
    }

    /** No playback in progress */
    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public void seekTo(int ms) {
        // Seeks before prepare are dropped; startPosition covers that case.
        if (prepared) player.seekTo(ms);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
