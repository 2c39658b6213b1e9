/*
 * Holds an ordered track list with a current index, repeat and shuffle modes and string metadata;
 * AudioService moves through it with next and previous. PlaylistExpander builds a Playlist from
 * resource arrays or raw tracks and, on a worker thread, replaces M3U and PLS entries with their
 * tracks. It keeps a static map from id to folder so the worker side can find asset folders.
 * PlaylistLoader writes a Playlist to a JSON file in private storage through a temporary file and
 * reads it back, with a cancel state the main thread can set while a worker reads or writes.
 */
package com.beldatec.suara.hobby;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/** An ordered list of tracks with a current index, play modes and opaque metadata */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason {
        /** User action: always advances, wrapping at the end */
        MANUAL,
        /** The current track played to its end: advances as the repeat mode says */
        TRACK_ENDED
    }

    /**
     * Created once by prepare and shared by every shuffle.
     */
    private static Random random;

    /** Identity: the owner activity's class name */
    public String id;
    public String name;
    /** Asset folder of the tracks, e.g. "Audio152805/playlist_3" */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    public String description;
    public String author;
    public String imageUrl;
    public String category;
    public String baseUrl;
    public String version;
    public String info;
    public String introFile;
    public String introTitle;
    public String introDescription;
    public String introType;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track, and getCurrentItem then returns null.
     */
    private int currentIndex = -1;

    /**
     * The order here must match setMetadata and PlaylistLoader.METADATA, since all three use
     * positions 0 to 10.
     */
    String[] getMetadata() {
        return new String[]{description, author, imageUrl, category, baseUrl, version, info,
                introFile, introTitle, introDescription, introType};
    }

    /**
     * Needs an array of at least 11 entries; a shorter one throws ArrayIndexOutOfBoundsException.
     */
    void setMetadata(String[] m) {
        description = m[0]; author = m[1]; imageUrl = m[2]; category = m[3]; baseUrl = m[4];
        version = m[5]; info = m[6]; introFile = m[7]; introTitle = m[8]; introDescription = m[9];
        introType = m[10];
    }

    public int size() {
        return items.size();
    }

    /** Same logical playlist: same id */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Same instance, or same id, tracks, order and current index */
    public boolean isIdentical(Playlist other) {
        // Ignores name, folder, modes and metadata.
        return this == other || (matches(other) && hasSameTracks(other) && currentIndex == other.currentIndex);
    }

    /** Same tracks in the same order */
    public boolean hasSameTracks(Playlist other) {
        // Tracks compare by uri through isSameTrack, so a track with a null uri never matches and
        // the lists then differ.
        if (other == null || other.size() != size()) return false;
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) return false;
        }
        return true;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not checked against the size; one out of range makes getCurrentItem return
        // null.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, not even items whose uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /** The uri of the item at index, which is its cache key; null for a bad index */
    public String getPath(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** Idempotent static set-up: seeds the shuffle generator */
    public static synchronized void prepare() {
        // Synchronized, so concurrent first calls still create only one generator.
        if (random == null) random = new Random();
    }

    /** Reorders the tracks; the current item stays current */
    public void shuffle() {
        prepare();
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        // The current item is found again by uri; with duplicate uris, the first match becomes
        // current.
        if (current != null) currentIndex = indexOf(current);
    }

    /** Moves the cursor back; at the first track it wraps only when repeating all tracks */
    public void previous() {
        if (items.isEmpty()) return;
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            // A currentIndex of -1 also lands in this branch or the one above, giving the last
            // track under ALL_TRACKS and 0 otherwise.
            currentIndex = 0;
        }
    }

    /**
     * Moves the cursor forward. MANUAL always advances and wraps at the end; TRACK_ENDED keeps
     * the track for ONE_TRACK, wraps for ALL_TRACKS and stops after the last one for OFF.
     * @return false when there is no next track to play
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // With no current track (-1), even TRACK_ENDED just moves to index 0.
        if (reason == AdvanceReason.TRACK_ENDED && currentIndex >= 0) {
            // ONE_TRACK returns true without moving, so the caller plays the same index again.
            if (repeatMode == RepeatMode.ONE_TRACK) return true;
            if (repeatMode == RepeatMode.OFF && currentIndex >= items.size() - 1) return false;
        }
        // Wraps with modulo: with 3 tracks, index 2 becomes 0 and -1 also becomes 0.
        currentIndex = (currentIndex + 1) % items.size();
        return true;
    }

    /** Whether any entry is a playlist file that the PlaylistManager must expand */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        // Pairs past the end of the shorter array are ignored, and an entry with an empty file
        // name does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    // * * * Building and expanding

    /**
     * Builds a Playlist. The activity side reads the resource arrays and builds without network
     * access; the PlaylistManager side sets the raw tracks and expands every playlist entry.
     */
    public static class PlaylistExpander {
        /** Folders by playlist id, so the PlaylistManager side finds the folder of a list */
        private static final Map<String, String> folders = new ConcurrentHashMap<>();
        /**
         * Set by the Context constructor. readPlaylistFile needs it to open asset playlists, so an
         * expander must be built with a Context before any asset list is expanded.
         */
        private static volatile Context appContext;

        /**
         * The values of state; it is 0 before addTracks.
         */
        private static final int PENDING = 1;
        private static final int RUNNING = 2;
        private static final int DONE = 3;

        /** Asset folder of the tracks; becomes Playlist.folder */
        public String key;
        /** Owner activity class name; becomes Playlist.id */
        public String className;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String description;
        public String author;
        public String imageUrl;
        public String category;
        public String baseUrl;
        public String version;
        public String info;
        public String introFile;
        public String introTitle;
        public String introDescription;
        public String introType;

        private String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;
        /**
         * Volatile, so isPending and isRunning called from another thread see how far expand has
         * got.
         */
        private volatile int state;

        public PlaylistExpander(Context context) {
            // Only stores the application context; the caller sets key and className afterwards.
            appContext = context.getApplicationContext();
        }

        /** PlaylistManager side: the new list keeps the old id, name and folder */
        public PlaylistExpander(String id, String name) {
            this.className = id;
            this.name = name;
            // Null when no build() for this id has run in this process.
            this.key = (id != null) ? folders.get(id) : null;
        }

        /** Reads the four parallel string-arrays into tracks */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces any earlier tracks. When the titles, descriptions or types arrays are
            // shorter than files, the gaps are filled with "".
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                // at() returns "" for a missing type, and parse maps that to ASSET.
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.parse(at(types, i))));
            }
            state = PENDING;
            return this;
        }

        private static String at(String[] array, int i) {
            return (array != null && i < array.length) ? array[i] : "";
        }

        /** Makes the Playlist with no network access; playlist entries stay as they are */
        public Playlist build() {
            // Records the folder for the PlaylistManager side, which creates its expander by id
            // only.
            if (className != null && key != null) folders.put(className, key);
            return toPlaylist(tracks);
        }

        private Playlist toPlaylist(List<AudioItem> list) {
            Playlist playlist = new Playlist();
            playlist.id = className;
            playlist.name = name;
            playlist.folder = key;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            playlist.setMetadata(new String[]{description, author, imageUrl, category, baseUrl, version, info,
                    introFile, introTitle, introDescription, introType});
            // The AudioItem objects are shared with the expander's list, not copied.
            playlist.items.addAll(list);
            return playlist;
        }

        /**
         * Blocking: builds the list, replacing every playlist entry in place by the tracks of its
         * M3U or PLS file. Returns null on error or cancel.
         */
        public Playlist expand() {
            state = RUNNING;
            try {
                List<AudioItem> expanded = new ArrayList<>();
                for (AudioItem track : tracks) {
                    // Cancel is checked between entries and while reading lines; a cancelled run
                    // returns null even if it got through every entry.
                    if (cancelled) return null;
                    if (track.type == AudioItem.TrackType.PLAYLIST) {
                        // The entry is replaced in place, so the expanded tracks keep the list
                        // order; an empty playlist file simply removes the entry.
                        expanded.addAll(readPlaylistFile(track));
                    } else {
                        expanded.add(track);
                    }
                }
                return cancelled ? null : toPlaylist(expanded);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Set even after an error or a cancel, so isRunning turns false.
                state = DONE;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Tracks are set but expand() has not started */
        public boolean isPending() {
            return state == PENDING;
        }

        /** expand() is in progress */
        public boolean isRunning() {
            return state == RUNNING;
        }

        private static boolean isHttp(String location) {
            String lower = location.toLowerCase();
            return lower.startsWith("http://") || lower.startsWith("https://");
        }

        private List<AudioItem> readPlaylistFile(AudioItem entry) throws IOException {
            // The entry uri decides the source: an http(s) URL is fetched, and anything else is an
            // asset under key, joined with a slash the same way AudioService joins tracks.
            boolean remote = isHttp(entry.uri);
            HttpURLConnection connection = null;
            InputStream in;
            if (remote) {
                connection = (HttpURLConnection) new URL(entry.uri).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            } else {
                in = appContext.getAssets().open(key != null && key.length() > 0 ? key + "/" + entry.uri : entry.uri);
            }
            List<String> lines = new ArrayList<>();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                // A cancel stops the reading, but the lines read so far are still parsed.
                for (String line; (line = reader.readLine()) != null && !cancelled; ) {
                    lines.add(line.trim());
                }
            } finally {
                in.close();
                if (connection != null) connection.disconnect();
            }
            // The file is read as PLS when its name ends in .pls or its first line is
            // "[playlist]"; everything else is read as M3U.
            boolean pls = entry.uri.toLowerCase().endsWith(".pls")
                    || (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]"));
            return pls ? parsePls(entry, lines, remote) : parseM3u(entry, lines, remote);
        }

        private List<AudioItem> parseM3u(AudioItem entry, List<String> lines, boolean remote) throws IOException {
            List<AudioItem> result = new ArrayList<>();
            String title = null;
            long length = 0;
            for (String line : lines) {
                // "#EXTINF:-1,My Radio" gives the title "My Radio" and length -1. The pair applies
                // only to the next location line and is reset after it.
                if (line.toUpperCase().startsWith("#EXTINF:")) {
                    String info = line.substring(8);
                    int comma = info.indexOf(',');
                    title = (comma >= 0) ? info.substring(comma + 1).trim() : null;
                    length = parseLength(comma >= 0 ? info.substring(0, comma) : info);
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    result.add(entryItem(entry, remote, line, title, length));
                    title = null;
                    length = 0;
                }
            }
            return result;
        }

        private List<AudioItem> parsePls(AudioItem entry, List<String> lines, boolean remote) throws IOException {
            Map<Integer, String[]> entries = new TreeMap<>(); // number -> file, title, length
            for (String line : lines) {
                int eq = line.indexOf('=');
                if (eq < 0) continue;
                String name = line.substring(0, eq).trim().toLowerCase();
                String value = line.substring(eq + 1).trim();
                // Only FileN, TitleN and LengthN keys count, in any letter case; lines such as
                // "Version=2" are skipped.
                int field = name.startsWith("file") ? 0 : name.startsWith("title") ? 1 : name.startsWith("length") ? 2 : -1;
                if (field < 0) continue;
                // The key prefix is cut off, so "file12" gives "12"; a key without digits is
                // skipped.
                String digits = name.substring(field == 0 ? 4 : field == 1 ? 5 : 6);
                if (digits.isEmpty() || !digits.matches("\\d+")) continue;
                // The TreeMap orders entries by number, so File10 comes after File2. A number that
                // has no FileN value is dropped below.
                String[] values = entries.get(Integer.valueOf(digits));
                if (values == null) entries.put(Integer.valueOf(digits), values = new String[3]);
                values[field] = value;
            }
            List<AudioItem> result = new ArrayList<>();
            for (String[] values : entries.values()) {
                if (values[0] != null && values[0].length() > 0) {
                    result.add(entryItem(entry, remote, values[0], values[1], parseLength(values[2])));
                }
            }
            return result;
        }

        private static long parseLength(String text) {
            try {
                // A missing or unparseable length becomes 0, which entryItem treats as a finite
                // URL track.
                return (text != null) ? Long.parseLong(text.trim()) : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        private AudioItem entryItem(AudioItem entry, boolean remote, String location, String title, long length) throws IOException {
            AudioItem.TrackType type;
            String uri;
            if (isHttp(location) || remote) {
                uri = remote ? new URL(new URL(entry.uri), location).toString() : location;
                // Only length -1 marks a live stream; any other length, including 0, makes a
                // downloadable URL track.
                type = (length == -1) ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL;
            } else {
                int slash = entry.uri.lastIndexOf('/');
                // Asset locations are relative to the list's own asset directory, so "song.mp3" in
                // "lists/x.m3u" gives "lists/song.mp3", which the player then prefixes with the
                // folder.
                uri = (slash >= 0) ? entry.uri.substring(0, slash + 1) + location : location;
                type = AudioItem.TrackType.ASSET;
            }
            if (title == null || title.length() == 0) {
                String path = uri.replaceAll("[?#].*$", "");
                title = path.substring(path.lastIndexOf('/') + 1);
            }
            return new AudioItem(uri, title, "", type);
        }
    }

    // * * * Loading and saving

    /** Reads and writes a Playlist as a JSON file in the app's private files */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, DONE, CANCELLED }

        /**
         * The key order matches getMetadata and setMetadata.
         */
        private static final String[] METADATA = {"description", "author", "imageUrl", "category", "baseUrl",
                "version", "info", "introFile", "introTitle", "introDescription", "introType"};

        /** Written from the main thread; CANCELLED aborts open and save */
        public volatile LoaderState state = LoaderState.IDLE;
        /** Save time in ms */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject json;
        private boolean failed;

        /** Reader */
        public PlaylistLoader() {
            this(null);
        }

        /** Writer */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(LoaderState newState) {
            // Once CANCELLED, no later state change replaces it, so the cancel holds through open
            // and save.
            if (state != LoaderState.CANCELLED) state = newState;
        }

        /** Reads and parses the file; throws FileNotFoundException when it is missing */
        public void open(Context context, String filename) throws IOException {
            setState(LoaderState.READING);
            try {
                StringBuilder text = new StringBuilder();
                // openFileInput reads from the app's private files directory.
                try (InputStream in = context.openFileInput(filename)) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    char[] buffer = new char[4096];
                    for (int n; (n = reader.read(buffer)) > 0; ) {
                        // A cancelled read returns without parsing and leaves json null, so read
                        // then throws.
                        if (isCancelled()) return;
                        text.append(buffer, 0, n);
                    }
                }
                try {
                    json = new JSONObject(text.toString());
                    // The timestamp key is required; a file without it, or with broken JSON, sets
                    // failed.
                    timestamp = json.getLong("timestamp");
                } catch (JSONException e) {
                    failed = true;
                }
            } finally {
                setState(LoaderState.DONE);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The file was read but could not be parsed */
        public boolean hasFailed() {
            return failed;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        /** The Playlist that open() loaded */
        public Playlist read(Context context) throws IOException {
            // json is null after a cancel or when the text does not parse. A file that lacks only
            // its timestamp still reaches this point.
            if (json == null) throw new IOException("No playlist was loaded");
            try {
                Playlist result = new Playlist();
                // optString with a null fallback keeps absent keys null. JSONObject.put with a
                // null value stores no key, so the nulls that toJson writes come back as null.
                result.id = json.optString("id", null);
                result.name = json.optString("name", null);
                result.folder = json.optString("folder", null);
                // These keys are required; a missing key or an unknown enum name becomes the
                // IOException below.
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                String[] metadata = new String[METADATA.length];
                for (int i = 0; i < METADATA.length; i++) metadata[i] = json.optString(METADATA[i], null);
                result.setMetadata(metadata);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                            t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    result.items.add(item);
                }
                // The index is not checked against the track count.
                result.currentIndex = json.getInt("currentIndex");
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Bad playlist file", e);
            }
        }

        /** Writes the playlist as JSON, with timestamp = now */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.WRITING);
            try {
                timestamp = System.currentTimeMillis();
                byte[] data = toJson().toString().getBytes("UTF-8");
                File file = context.getFileStreamPath(filename);
                // Writing to a .tmp file and then renaming it keeps the previous file intact if
                // the write fails.
                File temp = new File(file.getPath() + ".tmp");
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(data);
                }
                // A cancel that arrives during the write discards the new data and throws
                // InterruptedIOException, which callers can tell apart from other IOExceptions.
                if (isCancelled() || !temp.renameTo(file)) {
                    temp.delete();
                    throw new InterruptedIOException("Playlist not saved: " + filename);
                }
            } catch (JSONException e) {
                throw new IOException("Cannot write the playlist", e);
            } finally {
                setState(LoaderState.DONE);
            }
        }

        /**
         * Needs the writer constructor, because the reader has no playlist.
         */
        private JSONObject toJson() throws JSONException {
            JSONObject out = new JSONObject();
            // timestamp is set just before toJson runs, so the file records the save time.
            out.put("timestamp", timestamp);
            out.put("id", playlist.id);
            out.put("name", playlist.name);
            out.put("folder", playlist.folder);
            out.put("repeatMode", playlist.repeatMode.name());
            out.put("shuffleMode", playlist.shuffleMode.name());
            String[] metadata = playlist.getMetadata();
            for (int i = 0; i < METADATA.length; i++) out.put(METADATA[i], metadata[i]);
            out.put("currentIndex", playlist.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }
            out.put("tracks", tracks);
            return out;
        }
    }
}
