/*
 * Robolectric tests of the audio cache service and its cache maps. Each test binds
 * AudioCacheService through its START action, takes the service object from the binder's
 * serviceReference, points it at audio_cache.dat and records every local cache broadcast in a
 * list. A local HTTP server answers fixed paths with audio or HTML, and some handlers hold their
 * answer on a latch so a download can be caught midway. Tests call the service directly or start
 * it with DOWNLOAD, DELETE, SAVE_CACHE and LOAD_CACHE intents, then let Host settle or await a
 * condition before checking item states, files and broadcast counts.
 */
package com.beldatec.suara.hobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the extra keys the service reads, such as FROM_URI, FILENAME and AUTOPLAY.
     */
    private static final String EXTRA = "com.beldatec.suara.hobby.extra.";
    /**
     * Body served for every audio path; of its content only the length, 40000 bytes, is checked
     * against the stored file.
     */
    private static final byte[] AUDIO = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = Host.get();
    /**
     * Filled in arrival order by the receiver registered in setUp; count() reads it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private TestHttpServer server;
    private AudioCacheService cache;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance, so tests can call its
            // methods directly.
            cache = (AudioCacheService) ((AudioServiceBinder<?>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Before
    public void setUp() throws Exception {
        // Two audio routes with status 200 and an HTML page whose name still ends in .mp3, so the
        // answer's content type, not the extension, decides.
        server = new TestHttpServer().serve("/song.mp3", "audio/mpeg", 200, AUDIO)
                .serve("/other.mp3", "audio/mpeg", 200, AUDIO)
                .serve("/page.mp3", "text/html; charset=utf-8", "<html>not audio</html>");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only these four cache outcomes are recorded; other local broadcasts never reach the
        // list.
        for (String action : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction("com.beldatec.suara.hobby.AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        bind();
        // Clearing after bind() drops whatever was broadcast while the cache file was set, so each
        // test counts only its own broadcasts.
        broadcasts.clear();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void bind() {
        app.bindService(new Intent("com.beldatec.suara.hobby.AudioCache.action.START", null, app, AudioCacheService.class),
                connection, Context.BIND_AUTO_CREATE);
        // bindService connects asynchronously, so the helper waits until the callback has set
        // cache before using it.
        host.await(() -> cache != null);
        cache.setCurrentFile("audio_cache.dat");
        host.settle();
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : broadcasts) {
            // Matches by suffix, so count("DELETED") counts any action ending in
            // broadcast.DELETED.
            if (intent.getAction().endsWith("broadcast." + action)) n++;
        }
        return n;
    }

    private Intent download(String url) {
        Intent intent = new Intent("com.beldatec.suara.hobby.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", url);
        return intent;
    }

    private String downloadAndSettle(String url) {
        // The helper fails unless startDownload accepts the url, and reads the path only after
        // settling so the file is in place.
        assertTrue(cache.startDownload(url, false, false, null));
        host.settle();
        return cache.getItemPath(url);
    }

    @Test
    public void downloadShowsTheNotificationAndStoresTheFileInTheCacheDirectory() {
        String url = server.url("/song.mp3");
        // The notification is checked before settling, while the download is still running.
        cache.startDownload(url, false, false, null);
        ShadowService shadow = shadowOf(cache);
        assertEquals("Downloading", shadow.getLastForegroundNotification().extras.getString("android.title"));
        assertFalse(shadow.isForegroundStopped());

        host.settle();
        File file = new File(cache.getItemPath(url));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        // The file must sit directly in the cache directory and hold all 40000 bytes.
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(AUDIO.length, file.length());
        assertEquals(1, count("DOWNLOADED"));
        // Foreground must end once the download has finished.
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void downloadOfACachedUrlAnswersAlreadyInCacheWithoutAForegroundJob() {
        String url = server.url("/song.mp3");
        downloadAndSettle(url);
        // A second request for a cached url is still accepted, but answers ALREADY_IN_CACHE and
        // leaves the item READY instead of DOWNLOADED.
        assertTrue(cache.startDownload(url, false, false, null));
        host.settle();
        assertEquals(1, count("ALREADY_IN_CACHE"));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadThatIsNotAllowedStartsNoForegroundJob() {
        // downloadAllowed is static, so finally restores it and later tests never inherit false.
        CacheSettings.downloadAllowed = false;
        try {
            assertFalse(cache.startDownload(server.url("/song.mp3"), false, false, null));
        } finally {
            CacheSettings.downloadAllowed = true;
        }
        // No foreground notification at all shows the refused request never started a foreground
        // job.
        assertEquals(null, shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        String url = server.url("/page.mp3");
        // Started through an intent, so the service's DOWNLOAD intent path handles the url.
        app.startService(download(url));
        host.settle();
        // The text/html answer must end in ERROR state, one ERROR broadcast, no file at the item
        // path and foreground stopped.
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertEquals(1, count("ERROR"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Announces twice the body length, writes one half, then blocks on the latch, so the
        // client sees a download that is open but unfinished.
        server.handle("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (Exception ignored) {
                // the client went away
            }
        });
        String url = server.url("/slow.mp3");
        app.startService(download(url));
        // Cancels only once the item reports DOWNLOADING, so the cancel hits a running transfer.
        host.await(() -> cache.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(url);
        // Waits until no started service intent is left pending, and only then lets the server
        // write the rest.
        host.await(() -> shadowOf(app).peekNextStartedService() == null);
        release.countDown();
        host.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
        assertFalse(new File(cache.getItemPath(url)).exists());
        // Neither the final file nor the temporary one may remain after a cancel.
        assertFalse(new File(cache.getItemTempPath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileOfACachedItem() {
        String url = server.url("/song.mp3");
        String path = downloadAndSettle(url);
        Intent delete = new Intent("com.beldatec.suara.hobby.AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(EXTRA + "FROM_URI", url);
        app.startService(delete);
        // Waits for the DELETED broadcast rather than settling, since that broadcast marks the
        // deletion as done.
        host.await(() -> count("DELETED") == 1);
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(url));
        // After deletion the item stays in the map, back in READY state.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
    }

    @Test
    public void saveCacheThenLoadCacheGivesTheSameItems() {
        String url = server.url("/song.mp3");
        String path = downloadAndSettle(url);
        // Priority 7 checks that fields beyond the path survive the save and load.
        cache.setPriority(url, 7);
        Intent save = new Intent("com.beldatec.suara.hobby.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        save.putExtra(EXTRA + "FILENAME", "audio_cache.dat");
        app.startService(save);
        host.settle();

        // A new process: no registered maps and a new service instance
        app.unbindService(connection);
        host.settle();
        // Cleared so bind() waits for the new instance instead of returning at once with the old
        // one.
        cache = null;
        // cacheMaps is static, so it is cleared by reflection; otherwise the new instance would
        // still find the saved map and the load would prove nothing.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        bind();
        Intent load = new Intent("com.beldatec.suara.hobby.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class);
        load.putExtra(EXTRA + "FILENAME", "audio_cache.dat");
        app.startService(load);
        host.settle();

        CacheItem item = cache.getCacheItem(url);
        assertTrue(item.complete);
        assertEquals(path, cache.getItemPath(url));
        assertEquals(new File(path).getName(), item.fileName);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(7, item.priority);
    }

    @Test
    public void mergeAndDeleteFileMergesThePagesOldFileAndDeletesIt() throws Exception {
        // The first argument is the item limit, as the eviction test below shows; the second, a
        // deletion listener, is absent here.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setItemPath("http://old.example/a.mp3", "/tmp/a.mp3");
        old.setItemComplete("http://old.example/a.mp3", true);
        // The old map is written to its own file before the merge reads it.
        AudioCacheSaver.writeMap(app, "Audio152792_cache.dat", old);
        // An item set in the current map before the merge must keep its QUEUED state.
        cache.setItemStatus("http://new.example/b.mp3", CacheItem.CacheState.QUEUED);

        cache.mergeAndDeleteFile("Audio152792_cache.dat");
        // The test waits until the old file is gone from the app's file directory.
        host.await(() -> !app.getFileStreamPath("Audio152792_cache.dat").exists());

        assertTrue(cache.isCached("http://old.example/a.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("http://new.example/b.mp3").state);
        // The merged item must equal the one held by the map registered for audio_cache.dat, and
        // no map may remain registered under the old file name.
        assertEquals(cache.getCacheItem("http://old.example/a.mp3"),
                AudioCacheService.getCacheMap("audio_cache.dat").getCacheItem("http://old.example/a.mp3"));
        assertEquals(null, AudioCacheService.getCacheMap("Audio152792_cache.dat"));
    }

    @Test
    public void itemsGatheredBeforeTheFirstFileStayInThatFilesNewMap() {
        // A service built directly and never bound, so setCurrentFile below chooses its first
        // file.
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.setItemStatus("http://new.example/b.mp3", CacheItem.CacheState.QUEUED);

        fresh.setCurrentFile("Audio152809_cache.dat");
        host.settle();
        // The QUEUED item set before any file was chosen must survive the switch to the first
        // file.
        assertEquals(CacheItem.CacheState.QUEUED, fresh.getCacheItem("http://new.example/b.mp3").state);
    }

    private PendingIntent autoplayIntent() {
        // A broadcast PendingIntent with request code 1 and no flags; its sends appear in the
        // shadow application's broadcast list.
        return PendingIntent.getBroadcast(app, 1, new Intent("test.AUTOPLAY"), 0);
    }

    private int autoplays() {
        int n = 0;
        // Counts sent broadcasts with the test action, so a duplicated autoplay shows up as 2.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("test.AUTOPLAY".equals(intent.getAction())) n++;
        }
        return n;
    }

    @Test
    public void theAutoplayIntentIsSentOnceTheFileIsIn() {
        Intent intent = download(server.url("/song.mp3"));
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent());
        app.startService(intent);
        host.settle();
        assertEquals(1, autoplays());
        assertTrue(cache.isCached(server.url("/song.mp3")));
    }

    @Test
    public void aDownloadForAnotherCacheFileAutoplaysOnceAndIsSavedInThatFile() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Sends the header at once but holds the whole body until released, so the cache file can
        // be switched during the download.
        server.handle("/held.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                release.await(10, TimeUnit.SECONDS);
                out.write(AUDIO);
            } catch (InterruptedException ignored) {
            }
        });
        String url = server.url("/held.mp3");
        Intent intent = download(url);
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent());
        app.startService(intent);
        // Waits until the FileDownloader service exists so the switch below happens while the
        // download is running.
        host.await(() -> host.service(FileDownloader.class) != null);

        // Switching files and queuing the same url in the new map must not cause a second
        // autoplay, and the finished download must still be saved in audio_cache.dat, where it
        // started.
        cache.setCurrentFile("Audio152805_cache.dat");
        cache.setItemStatus(url, CacheItem.CacheState.QUEUED);
        release.countDown();
        host.settle();

        assertEquals(1, autoplays());
        // Read straight from the file rather than from the registered maps, so the check proves
        // the map was written.
        AudioCacheMap saved = AudioCacheLoader.readMap(app, "audio_cache.dat");
        assertNotNull(saved);
        assertTrue(saved.isCached(url));
    }

    @Test
    public void theMapEvictsItsOldestItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // A limit of 2 items, with a listener that logs the url and success of each file deletion.
        AudioCacheMap map = new AudioCacheMap(2, (url, path, success) -> deleted.add(url + " " + success));
        File first = File.createTempFile("first", ".mp3");
        map.setItemPath("a", first.getPath());
        map.setItemComplete("a", true);
        map.setItemStatus("b", CacheItem.CacheState.QUEUED);
        // The third item evicts "a", the oldest, deletes its file and reports success once.
        map.setItemStatus("c", CacheItem.CacheState.QUEUED);

        assertFalse(map.hasItem("a"));
        assertTrue(map.hasItem("b") && map.hasItem("c"));
        assertFalse(first.exists());
        assertEquals("[a true]", deleted.toString());
    }

    @Test
    public void mergeFromCopiesTheOtherItemsAndTheyWin() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemStatus("a", CacheItem.CacheState.QUEUED);
        map.setItemStatus("b", CacheItem.CacheState.ERROR);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemStatus("b", CacheItem.CacheState.DOWNLOADED);
        other.setItemComplete("b", true);
        other.setItemStatus("c", CacheItem.CacheState.CANCELLED);

        // Items only in this map stay, items in both take the other map's state, and items only in
        // the other are added.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheState.QUEUED, map.getItemStatus("a"));
        assertTrue(map.isCached("b"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, map.getItemStatus("b"));
        assertEquals(CacheItem.CacheState.CANCELLED, map.getItemStatus("c"));
        // The assertion requires that later changes to other do not show up in this map.
        other.setItemStatus("c", CacheItem.CacheState.ERROR);
        assertEquals(CacheItem.CacheState.CANCELLED, map.getItemStatus("c"));
    }
}
