/*
 * Tests the background tasks that fetch track details, and the ringtone service. It covers tag
 * lookup for an asset file descriptor and for a remote URL through Robolectric's shadow metadata
 * retriever, and parsing of a status page served over local HTTP. It also covers cancellation, and
 * copying an asset into the media store as the default ringtone, notification or alarm sound. Both
 * listener kinds append to one list in arrival order, so each test waits on the list's size
 * through the Host and then checks entries by position.
 */
package com.beldatec.suara.hobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = Host.get();
    /**
     * A null TrackInfo is stored as the string none and an error as the page plus its status code,
     * so the list records every callback in order.
     */
    private final List<Object> results = new ArrayList<>();

    private final TrackInfoListener tagListener = info -> results.add(info == null ? "none" : info);

    private final RemoteInfoTask2.ResultListener statusListener = new RemoteInfoTask2.ResultListener() {
        @Override
        public void onResult(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String html, int statusCode) {
            results.add(html + " " + statusCode);
        }
    };

    @Test
    public void assetTagsComeBackInTrackInfo() throws Exception {
        // The shadow retriever keys metadata by data source. This transform turns a descriptor
        // source into asset: plus its offset, so the metadata registered below under the same key
        // is found.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset:" + offset);
        android.content.res.AssetFileDescriptor afd = app.getAssets().openFd("Audio152792/playlist_1/sunrise.wav");
        DataSource source = DataSource.toDataSource("asset:" + afd.getStartOffset());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        new AssetInfoTask(tagListener).execute(afd);  // the task closes it
        host.await(() -> !results.isEmpty());
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Sunrise", info.title);
        assertEquals("The Tones", info.artist);
        assertEquals("Mornings", info.album);
        assertEquals("2024", info.year);
    }

    @Test
    public void remoteTagsComeBackAndAFileWithoutTagsGivesNull() {
        // Tags are registered only for a.mp3, so the later lookup of untagged.mp3 finds none and
        // the listener receives null.
        ShadowMediaMetadataRetriever.addMetadata("http://music.example/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata("http://music.example/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        new RemoteInfoTask(tagListener).execute("http://music.example/a.mp3");
        // Waiting on an exact size rather than on non-empty keeps the second lookup's result apart
        // from the first.
        host.await(() -> results.size() == 1);
        assertEquals("1999", ((TrackInfo) results.get(0)).year);
        assertEquals("Band", ((TrackInfo) results.get(0)).artist);

        new RemoteInfoTask(tagListener).execute("http://music.example/untagged.mp3");
        host.await(() -> results.size() == 2);
        assertEquals("none", results.get(1));
    }

    @Test
    public void shoutcastStatusFillsEveryField() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            // Only /7.html is served while the task is given /stream, so the task must request
            // that page on the same server. The six leading comma-separated numbers fill the
            // counts in the order asserted below. The rest, entity-decoded and commas included,
            // becomes the description.
            server.serve("/7.html", "text/html", "<html><body>12,1,40,100,9,128,Song &amp; Artist, live</body></html>");
            new RemoteInfoTask2(statusListener).execute(server.url("/stream"));
            host.await(() -> !results.isEmpty());
        }
        // Checked after the server is closed: exactly one callback and no error.
        assertEquals(1, results.size());
        ShoutcastInfo info = (ShoutcastInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Song & Artist, live", info.getDescription());
    }

    @Test
    public void aReplyThatIsNoStatusPageOrIsUnparseableIsAnErrorThenTheEmptyResult() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            // A non-HTML reply and an unparseable one each give two callbacks: onError with the
            // URL and the code asserted, then onResult with the shared empty instance.
            server.serve("/7.html", "audio/mpeg", "ICY 200 OK");
            new RemoteInfoTask2(statusListener).execute(server.url("/a"));
            host.await(() -> results.size() == 2);
            assertEquals(server.url("/a") + " -3", results.get(0));
            // assertSame shows the empty result is one shared object, not a fresh blank one.
            assertSame(ShoutcastInfo.empty(), results.get(1));
        }
        try (TestHttpServer server = new TestHttpServer()) {
            server.serve("/7.html", "text/html", "<html><body>not a status</body></html>");
            new RemoteInfoTask2(statusListener).execute(server.url("/b"));
            host.await(() -> results.size() == 4);
            assertEquals(server.url("/b") + " -1", results.get(2));
            assertSame(ShoutcastInfo.empty(), results.get(3));
        }
    }

    @Test
    public void aCancelledLookupCallsNoListener() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("http://music.example/a.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "A");
        RemoteInfoTask task = new RemoteInfoTask(tagListener);
        task.execute("http://music.example/a.mp3");
        // settle runs pending work before the check, so a callback that still reached a listener
        // after the cancel would show up in results.
        task.cancel(true);
        host.settle();
        assertTrue(results.isEmpty());
    }

    /** Sets the first track of page 152792 as a sound of each type; the missing asset is refused */
    @Test
    public void setRingtoneServiceCopiesTheAssetAndMakesItTheDefault() throws Exception {
        List<String> answers = new ArrayList<>();
        // Both actions are caught, and only the part after the last dot is recorded, so answers
        // reads RINGTONE_SET or ERROR in order.
        IntentFilter filter = new IntentFilter("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.beldatec.suara.hobby.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // The three arrays are parallel: index i gives the sound type, the directory the copy must
        // land in and the media column that must be 1.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            app.startService(ringtoneIntent(new AudioItem("sunrise.wav", "Sunrise", "", AudioItem.TrackType.ASSET), types[i]));
            host.settle();
            assertEquals("RINGTONE_SET", answers.get(i));
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (Cursor row = app.getContentResolver().query(set, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("Sunrise.wav", row.getString(row.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
                // The relative path must be the type's directory with a trailing slash.
                assertEquals(dirs[i] + "/", row.getString(row.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
                assertEquals(1, row.getInt(row.getColumnIndex(flags[i])));
                // (i + 1) % 3 picks another type's flag; for the alarm at i = 2 it checks
                // IS_RINGTONE, showing that each copy is flagged only for its own type.
                assertEquals(0, row.getInt(row.getColumnIndex(flags[(i + 1) % 3])));
            }
            try (InputStream in = app.getContentResolver().openInputStream(set)) {
                byte[] bytes = new byte[10000];
                int n = 0;
                // Reads until read returns -1, or 0 once the buffer is full; the buffer is larger
                // than the expected 8044 bytes, so n counts the whole copy.
                for (int r; (r = in.read(bytes, n, bytes.length - n)) > 0; ) n += r;
                assertEquals(8044, n);
            }
        }
        // An asset missing from the folder makes the service broadcast ERROR as the fourth answer.
        app.startService(ringtoneIntent(new AudioItem("missing.wav", "Missing", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM));
        host.settle();
        assertEquals("ERROR", answers.get(3));
    }

    /**
     * The folder tells the service where the item's asset is read from, and the type selects the
     * target directory and flag.
     */
    private Intent ringtoneIntent(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.AUDIO_FOLDER", "Audio152792/playlist_1");
        intent.putExtra("com.beldatec.suara.hobby.SetRingtoneService.RINGTONE_TYPE", type);
        return intent;
    }
}
