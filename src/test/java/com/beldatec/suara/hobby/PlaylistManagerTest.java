/*
 * Runs the same load, expand, save and cancel scenarios against each of five per-page playlist
 * manager services, found by reflection from a page number and a seed folder name. Each test
 * starts the service with an intent built from the per-page prefix and waits on the Host. It then
 * reads the outcome from two places: the local broadcasts caught by the receiver registered before
 * each test, and the manager's static current playlist. That playlist is set and read through
 * reflective static calls, so expand and save tests install it before starting the service. All
 * actions of one page share the page's JSON file in the app's private storage.
 */
package com.beldatec.suara.hobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The five PlaylistManagers, each its own code, driven as the host drives them */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this one fixed prefix for every page, while action and broadcast names use
     * the per-page prefix built in the constructor.
     */
    private static final String EXTRA = "com.beldatec.suara.hobby.PlaylistManager.extra.";

    /**
     * Each row is a page number and the name of its seed folder; the name template puts the page
     * number in the test report.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        return Arrays.asList(new Object[][]{{"152792", "playlist_1"}, {"152805", "playlist_3"},
                {"152809", "playlist_4"}, {"152811", "playlist_0"}, {"152819", "playlist_5"}});
    }

    private final String page;
    private final String folder;
    private final Class<?> manager;
    private final String prefix;
    private final String file;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = Host.get();
    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Derives every per-page name from the page number. For 152792 and playlist_1 the folder is
     * Audio152792/playlist_1, the class is Audio152792_PlaylistManager and the file is
     * Audio152792_playlist.json. Class.forName throws if a page has no manager class.
     */
    public PlaylistManagerTest(String page, String folder) throws Exception {
        this.page = page;
        this.folder = "Audio" + page + "/" + folder;
        manager = Class.forName("com.beldatec.suara.hobby.Audio" + page + "_PlaylistManager");
        prefix = "com.beldatec.suara.hobby.Audio" + page + ".PlaylistManager.";
        file = "Audio" + page + "_playlist.json";
    }

    @Before
    public void listen() {
        // A fresh receiver per test means broadcasts holds only this test's intents, in arrival
        // order. The default category is added because a filter must list every category an
        // accepted intent carries.
        IntentFilter filter = new IntentFilter();
        for (String what : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + what);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Reads a generated array id by reflection; for example, files on page 152805 gives
     * R.array.Audio152805_track_files. A missing array throws NoSuchFieldException.
     */
    private int array(String name) throws Exception {
        return R.array.class.getField("Audio" + page + "_track_" + name).getInt(null);
    }

    /** The seed list that the page builds before it asks for EXPAND */
    private Playlist seed(Context context) throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The key is the folder that the load and expand tests later compare against the
        // playlist's folder.
        expander.key = folder;
        expander.className = "com.beldatec.suara.hobby.Audio" + page;
        return expander.build();
    }

    private Intent intent(String action) throws Exception {
        // An explicit intent to this page's manager; every action carries the same file name, so
        // load, expand and save all use one file.
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", file);
        return intent;
    }

    private Intent expand() throws Exception {
        // The seed is installed as the static current playlist before the EXPAND intent is built,
        // and the four array ids point to the full track data.
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist",
                ReflectionHelpers.ClassParameter.from(Playlist.class, seed(app)));
        Intent intent = intent("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        // Asks for a save after expanding, which is why the expand test expects PLAYLIST_SAVED
        // after PLAYLIST_EXPANDED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Playlist current() {
        return ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
    }

    /**
     * Reduces the newest broadcast to its action suffix plus any STATUS extra; for example,
     * broadcast.PLAYLIST_NOT_LOADED with status STALE gives PLAYLIST_NOT_LOADED STALE. It throws
     * if nothing was received.
     */
    private String last() {
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        String action = intent.getAction().substring(prefix.length() + "broadcast.".length());
        String status = intent.getStringExtra(EXTRA + "STATUS");
        return status != null ? action + " " + status : action;
    }

    private void save(long age) throws Exception {
        Playlist list = seed(app);
        list.name = "Saved " + page;
        new Playlist.PlaylistLoader(list).save(app, file);
        // With age 0 the timestamp written by save is kept, so a later load treats the file as
        // fresh.
        if (age > 0) {
            // rewrite the timestamp as if the file had been saved age ms ago
            String json = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath(file).toPath()), "UTF-8");
            org.json.JSONObject object = new org.json.JSONObject(json);
            object.put("timestamp", System.currentTimeMillis() - age);
            java.nio.file.Files.write(app.getFileStreamPath(file).toPath(), object.toString().getBytes("UTF-8"));
        }
    }

    @Test
    public void loadOfAFreshFileHandsOverThePlaylist() throws Exception {
        save(0);
        app.startService(intent("LOAD"));
        host.settle();
        assertEquals("PLAYLIST_LOADED", last());
        assertEquals("Saved " + page, current().name);
        assertEquals(folder, current().folder);
        assertEquals(PlaylistStatus.FRESH, ReflectionHelpers.callStaticMethod(manager, "readStatus",
                ReflectionHelpers.ClassParameter.from(ContextWrapper.class, app)));
    }

    @Test
    public void loadOfAnOldFileIsStaleAndOfAMissingOneNotFound() throws Exception {
        // Two days in milliseconds makes the file old enough to be reported STALE; deleting the
        // file afterwards gives NOT_FOUND instead.
        save(2 * 86400000L);
        app.startService(intent("LOAD"));
        host.settle();
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());

        app.deleteFile(file);
        app.startService(intent("LOAD"));
        host.settle();
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
    }

    @Test
    public void expandOfTheShippedArraysHandsOverTheExpandedListAndSavesIt() throws Exception {
        app.startService(expand());
        host.settle();
        // 10 is the length of broadcast., so this strips the same prefix as last() but from the
        // first broadcast rather than the newest.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(prefix.length() + 10));
        assertEquals("PLAYLIST_SAVED", last());
        Playlist expanded = current();
        // For every page the shipped arrays must expand to exactly four tracks, all of them
        // assets.
        assertEquals(4, expanded.size());
        for (int i = 0; i < 4; i++) assertTrue(expanded.getItem(i).isAsset());
        assertEquals(folder, expanded.folder);

        // Reads the file back to show that the save after expanding wrote the same tracks that are
        // now current.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, file);
        assertTrue(loader.read(app).hasSameTracks(expanded));
    }

    @Test
    public void saveWritesTheCurrentList() throws Exception {
        Playlist list = seed(app);
        // A non-zero index lets isIdentical check that the position was saved along with the
        // tracks.
        list.setCurrentIndex(1);
        ReflectionHelpers.callStaticMethod(manager, "setCurrentPlaylist", ReflectionHelpers.ClassParameter.from(Playlist.class, list));
        app.startService(intent("SAVE"));
        host.settle();
        assertEquals("PLAYLIST_SAVED", last());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, file);
        assertTrue(loader.read(app).isIdentical(list));
    }

    @Test
    public void cancelDuringAnExpandReportsCancelledExpanding() throws Exception {
        // reading opens once the expansion reaches its asset read; release holds that read until
        // the service has been cancelled and is gone.
        CountDownLatch reading = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The assets of the expansion are read through this context, which holds the read back
        Context slow = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                // Returning itself keeps code that asks for the application context on this
                // wrapper, so its assets still go through the slow getAssets.
                return this;
            }

            @Override
            public AssetManager getAssets() {
                reading.countDown();
                try {
                    // Blocks the expanding thread for up to ten seconds; restoring the interrupt
                    // flag keeps an interrupt from the cancel visible to the caller.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.getAssets();
            }
        };
        Intent expand = expand();
        seed(slow);
        app.startService(expand);
        // Waits until the expansion is blocked inside getAssets, so CANCEL arrives in the middle
        // of an expand.
        host.await(() -> reading.getCount() == 0);
        app.startService(intent("CANCEL"));
        // The service must be gone before the read is released, so the expansion finishes only
        // after the cancel has taken effect.
        host.await(() -> host.service(manager.asSubclass(android.app.Service.class)) == null);
        release.countDown();
        host.await(() -> !broadcasts.isEmpty());
        assertEquals("ERROR CANCELLED_EXPANDING", last());
        // Exactly one broadcast: the cancelled expansion sends neither PLAYLIST_EXPANDED nor
        // PLAYLIST_SAVED.
        assertEquals(1, broadcasts.size());
    }
}
