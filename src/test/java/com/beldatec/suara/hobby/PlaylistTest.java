/*
 * Exercises Playlist with its nested expander and loader directly, without any service. It covers
 * building a seed list from page arrays, expanding playlist entries from an asset file and from
 * PLS served over local HTTP, and cancelling. It also covers saving to and reading from JSON in
 * private storage, and the rules for next, previous and shuffle. Seed lists come from page
 * 152792's four string arrays and small lists come from list(). Tests share nothing except files
 * in app storage, and each test names its own file.
 */
package com.beldatec.suara.hobby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The activity-side seed list of page 152792, as its expandPlaylist builds it */
    private Playlist seed() {
        // The context-taking expander with withResources mirrors what the page builds. build keeps
        // playlist entries unexpanded, so the seed has three items and the third is of type
        // PLAYLIST.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.key = "Audio152792/playlist_1";
        expander.className = "com.beldatec.suara.hobby.Audio152792";
        return expander.withResources(context, R.array.Audio152792_track_files, R.array.Audio152792_track_titles,
                R.array.Audio152792_track_descriptions, R.array.Audio152792_track_types).build();
    }

    /**
     * Every string serves as uri, title and description, and every type is asset; for example,
     * list("a", "b", "c") gives three asset tracks at indexes 0 to 2.
     */
    private static Playlist list(String... uris) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
        String[] types = new String[uris.length];
        Arrays.fill(types, "asset");
        return expander.addTracks(uris, uris, uris, types).build();
    }

    @Test
    public void buildKeepsPlaylistEntriesAndExpandReadsTheAssetM3u() {
        Playlist seed = seed();
        assertEquals(3, seed.size());
        assertEquals(AudioItem.TrackType.PLAYLIST, seed.getItem(2).type);
        assertEquals("Audio152792/playlist_1", seed.folder);

        Resources r = new Resources(context);
        // A second expander with the seed's id and name gets the same raw arrays. expand replaces
        // the playlist entry with the tracks it lists, turning three entries into four with
        // dawn.wav at index 2.
        Playlist.PlaylistExpander pm = new Playlist.PlaylistExpander(seed.id, seed.name);
        Playlist expanded = pm.addTracks(r.files, r.titles, r.descriptions, r.types).expand();

        assertEquals(seed.id, expanded.id);
        assertEquals("Audio152792/playlist_1", expanded.folder);
        assertEquals(4, expanded.size());
        assertEquals("dawn.wav", expanded.getItem(2).uri);
        assertEquals("Dawn tone", expanded.getItem(2).title);
        assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(3).type);
        // expand runs on the calling thread, and once it returns the expander is neither running
        // nor pending.
        assertFalse(pm.isRunning() || pm.isPending());
    }

    @Test
    public void expandReadsAPlsOverHttpAndALengthOfMinusOneIsAStream() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            // Entry 1 has length -1 and must come out live. Entry 2 is relative and has no title,
            // so it must resolve against the server URL and take its file name as its title.
            server.serve("/list.pls", "audio/x-scpls", "[playlist]\nFile1=http://radio.example/live\nTitle1=Live radio\n"
                    + "Length1=-1\nFile2=song.mp3\nLength2=120\nNumberOfEntries=2\nVersion=2\n");
            Playlist expanded = new Playlist.PlaylistExpander("remote", "Remote")
                    .addTracks(new String[]{server.url("/list.pls")}, new String[]{"Radio"}, new String[]{""}, new String[]{"PlayList"})
                    .expand();
            assertEquals(2, expanded.size());
            assertEquals("Live radio", expanded.getItem(0).title);
            assertTrue(expanded.getItem(0).type.isLive());
            assertEquals(server.url("/song.mp3"), expanded.getItem(1).uri);
            assertEquals("song.mp3", expanded.getItem(1).title);
            assertTrue(expanded.getItem(1).isDownloadable());
        }
    }

    @Test
    public void aCancelledExpansionReturnsNull() {
        Playlist seed = seed();
        Resources r = new Resources(context);
        Playlist.PlaylistExpander pm = new Playlist.PlaylistExpander(seed.id, seed.name).addTracks(r.files, r.titles, r.descriptions, r.types);
        // Cancelling before expand is called makes expand return null and leaves the expander
        // marked cancelled.
        pm.cancel();
        assertNull(pm.expand());
        assertTrue(pm.isCancelled());
    }

    @Test
    public void saveThenOpenAndReadRoundTripsAList() throws Exception {
        Playlist saved = seed();
        saved.name = "Morning";
        saved.author = "Somebody";
        saved.introType = "asset";
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.setCurrentIndex(1);
        // Taken before the save so the stored timestamp can be checked to be no earlier than the
        // save call.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "test_playlist.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.timestamp >= before);
        Playlist read = loader.read(context);

        assertEquals(saved.id, read.id);
        assertEquals("Morning", read.name);
        assertEquals(saved.folder, read.folder);
        // The metadata arrays are wrapped in lists so they are compared element by element rather
        // than by identity.
        assertEquals(Arrays.asList(saved.getMetadata()), Arrays.asList(read.getMetadata()));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
        assertEquals(1, read.getCurrentIndex());
        assertTrue(read.isIdentical(saved));
        assertEquals(AudioItem.TrackType.PLAYLIST, read.getItem(2).type);
        assertEquals("A calm sine tone", read.getItem(0).description);
    }

    @Test
    public void openingAMissingFileThrowsAndAnUnparseableOneFails() throws Exception {
        // A missing file makes open throw FileNotFoundException, while a file that exists but is
        // not JSON opens without throwing and only sets hasFailed.
        try {
            new Playlist.PlaylistLoader().open(context, "no_such_playlist.json");
            throw new AssertionError("no exception");
        } catch (FileNotFoundException expected) {
        }
        try (java.io.OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            out.write("not json".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "bad.json");
        assertTrue(loader.hasFailed());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtBothEnds() {
        Playlist p = list("a", "b", "c");
        // From index 2 of three, a manual next wraps to 0 whatever the repeat mode; previous at 0
        // with repeat off stays at 0.
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());               // manual always wraps
        p.previous();
        assertEquals(0, p.getCurrentIndex());               // OFF: stays at the first track

        p.setCurrentIndex(2);
        assertFalse(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());               // OFF: stops after the last

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, p.getCurrentIndex());               // ONE_TRACK: same track again
        // ONE_TRACK does not wrap backwards either, so previous from 0 stays at 0.
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(0, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.previous();
        assertEquals(2, p.getCurrentIndex());               // ALL_TRACKS: wraps back
        assertTrue(p.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, p.getCurrentIndex());               // and forward
    }

    @Test
    public void shuffleKeepsTheCurrentItem() {
        // With eight items a shuffle seldom gives back the original order, so up to five tries are
        // allowed; the loop stops at the first reorder.
        Playlist p = list("a", "b", "c", "d", "e", "f", "g", "h");
        Playlist before = list("a", "b", "c", "d", "e", "f", "g", "h");
        p.setCurrentIndex(5);
        AudioItem current = p.getCurrentItem();
        boolean reordered = false;
        for (int i = 0; i < 5 && !reordered; i++) {
            p.shuffle();
            reordered = !p.hasSameTracks(before);
        }
        assertTrue(reordered);
        // assertSame checks that the very object that was current is still current, wherever the
        // shuffle moved it.
        assertSame(current, p.getCurrentItem());
        assertEquals(8, p.size());
    }

    @Test
    public void theShippedArraysAreExpandable() {
        // Checks page 152805's types and files arrays together, the files being looked at
        // according to their types.
        assertTrue(Playlist.isExpandable(context, R.array.Audio152805_track_types, R.array.Audio152805_track_files));
    }

    /** The four arrays of page 152792 */
    private static final class Resources {
        /**
         * The four arrays are aligned by index: entry i of files, titles, descriptions and types
         * describes one track.
         */
        final String[] files, titles, descriptions, types;

        Resources(Context c) {
            files = c.getResources().getStringArray(R.array.Audio152792_track_files);
            titles = c.getResources().getStringArray(R.array.Audio152792_track_titles);
            descriptions = c.getResources().getStringArray(R.array.Audio152792_track_descriptions);
            types = c.getResources().getStringArray(R.array.Audio152792_track_types);
        }
    }
}
