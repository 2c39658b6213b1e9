/*
 * Robolectric tests of AudioService playback driven by intents. setUp registers ShadowMediaPlayer
 * media info for two asset WAV files, keyed by asset offset so the fake player gives them 4000 ms
 * each, records every STATE_CHANGED and ERROR broadcast as a state name or an error text, binds
 * the service and gives it a four-track playlist. send() starts the service with one action and an
 * optional track index and then settles, while elapse() moves the main looper clock, so tests can
 * check states, positions and the playlist index at given times.
 */
package com.beldatec.suara.hobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String EXTRA = "com.beldatec.suara.hobby.extra.";
    private static final String ACTION = "com.beldatec.suara.hobby.audio.action.";
    /**
     * Asset folder shared by the asset lookups in setUp and the playlist expander's key.
     */
    private static final String FOLDER = "Audio152792/playlist_1";
    private static final String SONG = "http://music.example/song.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = Host.get();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() throws IOException {
        // Asset descriptors become "asset:" plus their start offset, the same key addMediaInfo
        // receives below, so the fake player finds each asset's info.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset:" + offset);
        for (String name : new String[]{"sunrise.wav", "greeting.wav"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + name)) {
                // 4000 ms long with no preparation delay.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset:" + afd.getStartOffset()), new ShadowMediaPlayer.MediaInfo(4000, 0));
            }
        }
        IntentFilter filter = new IntentFilter("com.beldatec.suara.hobby.broadcast.STATE_CHANGED");
        filter.addAction("com.beldatec.suara.hobby.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(EXTRA + "STATE");
                // A broadcast without a STATE extra is logged as an error with its message, such
                // as "ERROR Unable to play the track".
                events.add(state != null ? state : "ERROR " + intent.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            }
        }, filter);
        app.bindService(new Intent(ACTION + "START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((AudioServiceBinder<?>) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        host.await(() -> service != null);
        // Indexes 0 and 1 are assets, 2 is a url and 3 is a stream.
        list = list("sunrise.wav", "asset", "greeting.wav", "asset", SONG, "url", "http://radio.example/live", "stream");
        service.setPlaylist(list);
    }

    private static Playlist list(String... filesAndTypes) {
        // Arguments come in file and type pairs; eight arguments give four tracks, and an odd last
        // one is dropped by the integer division.
        String[] files = new String[filesAndTypes.length / 2];
        String[] types = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = filesAndTypes[2 * i];
            types[i] = filesAndTypes[2 * i + 1];
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.key = FOLDER;
        expander.className = "com.beldatec.suara.hobby.Audio152792";
        // The same file array fills the first three track arguments.
        return expander.addTracks(files, files, files, types).build();
    }

    private void send(String action, int index) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        // -2 leaves TRACK_INDEX out, while -1 is sent as it is.
        if (index != -2) intent.putExtra(EXTRA + "TRACK_INDEX", index);
        app.startService(intent);
        host.settle();
    }

    private void elapse(int ms) {
        // Moves the fake main-looper clock forward by ms, so the playback position moves that far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.settle();
    }

    @Test
    public void playOfAnAssetTrackPlaysItInTheForeground() {
        send("PLAY", 0);
        assertEquals("[Preparing, Playing]", events.toString());
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals(4000, service.getDuration());
        assertEquals("sunrise.wav", service.getNowPlayingText());
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        assertEquals("sunrise.wav", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        // One second of clock time must move the position by exactly 1000 ms.
        elapse(1000);
        assertEquals(1000, service.getPosition());
    }

    @Test
    public void pauseThenPlayResumesTheSameTrack() {
        send("PLAY", 0);
        elapse(500);
        send("PAUSE", -2);
        assertTrue(service.isPaused());
        // PLAY with index -1 resumes at the paused position, 500 ms, instead of restarting.
        send("PLAY", -1);
        assertEquals("[Preparing, Playing, Paused, Playing]", events.toString());
        assertEquals(500, service.getPosition());
    }

    @Test
    public void nextAndPreviousMoveWhilePlayingAndWhileStopped() {
        send("PLAY", 0);
        send("NEXT", -2);
        assertEquals(1, list.getCurrentIndex());
        assertEquals("greeting.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        send("PREVIOUS", -2);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        // After STOP, NEXT only moves the index: no Preparing event, and the service stays
        // stopped.
        send("STOP", -2);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        events.clear();
        send("NEXT", -2);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isStopped());
        assertFalse(events.contains("Preparing"));
    }

    @Test
    public void playStartsAtStartPositionAndSeekToMoves() {
        // The next PLAY uses startPosition once, then resets it to 0.
        service.startPosition = 1200;
        send("PLAY", 1);
        assertEquals(1200, service.getPosition());
        assertEquals(0, service.startPosition);
        service.seekTo(3000);
        host.settle();
        assertEquals(3000, service.getPosition());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setPlaylist(list = list("sunrise.wav", "asset", "greeting.wav", "asset"));
        send("PLAY", 1);
        // 4100 ms passes the 4000 ms end of the track; with repeat off, the last track stops.
        elapse(4100);
        assertTrue(service.isStopped());                    // OFF: stops after the last

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 0);
        elapse(4100);
        // ONE_TRACK replays index 0, while ALL_TRACKS below wraps from index 1 back to 0.
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send("PLAY", 1);
        elapse(4100);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aUrlTrackPlaysFromTheCacheWhenItIsThereAndIsStreamedOtherwise() throws IOException {
        File cached = File.createTempFile("song", ".mp3");
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemPath(SONG, cached.getPath());
        map.setItemComplete(SONG, true);
        // The map registered under audio_cache.dat marks SONG complete at the temp file, so PLAY
        // of index 2 is expected to open that file.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        // The durations differ, 9000 ms for the file and 7000 ms for the url, to show which source
        // was opened.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(9000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new ShadowMediaPlayer.MediaInfo(7000, 0));

        send("PLAY", 2);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        assertEquals(9000, service.getDuration());

        // Once the item is no longer complete, the same track is streamed from its url.
        map.setItemComplete(SONG, false);
        send("PLAY", 2);
        assertTrue(service.isStreaming());
        assertEquals(7000, service.getDuration());
    }

    @Test
    public void aTrackThatCannotBePlayedBroadcastsAnError() {
        // Opening the stream url throws, which must yield Stopped followed by one error broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio.example/live"), new IOException("no stream"));
        send("PLAY", 3);
        assertEquals("[Stopped, ERROR Unable to play the track]", events.toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItThenPlaysTheTrack() throws IOException {
        // With no current playlist, the PLAY intent must load the saved one through its load
        // PendingIntent.
        service.setPlaylist(null);
        Playlist saved = list("sunrise.wav", "asset", "greeting.wav", "asset");
        // Saved under the same file name the load intent is built with.
        new Playlist.PlaylistLoader(saved).save(app, "Audio152792_playlist.json");
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 1);
        play.putExtra(EXTRA + "PLAYLIST_ID", saved.id);
        play.putExtra(EXTRA + "TITLE", "Greeting");
        play.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", Audio152792_PlaylistManager.getActionPrefix());
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                Audio152792_PlaylistManager.newLoadIntent(app, "Audio152792_playlist.json"), 0));
        app.startService(play);
        host.settle();

        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("greeting.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        // The service and the playlist manager must end up holding the very same playlist object.
        assertSame(service.getPlaylist(), Audio152792_PlaylistManager.getCurrentPlaylist());
    }
}
