/*
 * Keeps the cache state of downloaded audio, one CacheItem per URL, in an insertion-ordered
 * LinkedHashMap. It removes the earliest-created items once the count exceeds cacheSize and
 * deletes their files. Setters create missing items through item(), which may evict; getters never
 * create items and return NONE, "" or an empty item for unknown or null keys. Public methods lock
 * on the map, and the status listener is called outside the lock. write and read define the binary
 * file the cache file services exchange.
 */
package com.beldatec.suara.hobby;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one cache file, keyed by URL, oldest first. Bounded by its size: adding an item
 * beyond it evicts the oldest, deleting its file. Thread-safe.
 */
public class AudioCacheMap {

    /** Told when an evicted item's file was deleted, or could not be */
    public interface CacheDeleteListener {
        void onDelete(String url, String path, boolean success);
    }

    /**
     * With cacheSize 0, any item added is evicted at once. A setter on this map changes a detached
     * item and leaves the map empty.
     */
    public static AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FORMAT_VERSION = 1;

    /**
     * This listener is called while the map's lock is held.
     */
    public CacheDeleteListener deleteListener;
    public CacheOperation.StatusListener statusListener;

    private final int cacheSize;
    /**
     * The map is in insertion order, and reading or updating an item does not move it. So "oldest"
     * means created first, not least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int cacheSize, CacheDeleteListener deleteListener) {
        this.cacheSize = cacheSize;
        this.deleteListener = deleteListener;
    }

    /** The item for url, created (and the oldest evicted) if missing. Call with the lock held. */
    private CacheItem item(String url) {
        // For an existing key the item is returned in place, so updating it does not move it
        // toward the newest end.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            // The new item is last, so with cacheSize at least 1 it is never the one evicted. For
            // example, with size 1 and item A present, adding B removes A.
            evict();
        }
        return item;
    }

    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        // Example with cacheSize 2 holding A and B: adding C makes the size 3, A is removed and
        // its file deleted, and the loop stops at size 2.
        while (items.size() > cacheSize && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            String path = entry.getValue().path;
            // An item without a path has no file, so it is dropped silently without telling the
            // listener.
            if (path != null && path.length() > 0) {
                File file = new File(path);
                // A file that is already gone counts as a successful delete.
                boolean success = !file.exists() || file.delete();
                if (deleteListener != null) deleteListener.onDelete(entry.getKey(), path, success);
            }
        }
    }

    /** Copies the other map's items in, replacing items with the same URL */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> copies = new ArrayList<>();
        // The other map is copied under its own lock, which is released before this map's lock is
        // taken. The two locks are never held together, so two maps merging into each other cannot
        // deadlock.
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                copies.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
            }
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copies) {
                // Removing before putting moves a replaced URL to the newest end, so merged items
                // are evicted after this map's older items.
                items.remove(entry.getKey());
                items.put(entry.getKey(), entry.getValue());
            }
            // Eviction runs once, after all merges, so the combined set is cut back to this map's
            // size.
            evict();
        }
    }

    public synchronized boolean hasItem(String url) {
        return url != null && items.containsKey(url);
    }

    public void setItemStatus(String url, CacheItem.CacheState status) {
        if (url == null) return;
        synchronized (this) {
            // This can create the item and evict the oldest one.
            item(url).state = status;
        }
        // The listener is read once into a local and called after the lock is released, so it sees
        // the state already stored.
        CacheOperation.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(url, status);
    }

    public synchronized CacheItem.CacheState getItemStatus(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setItemComplete(String url, boolean complete) {
        if (url != null) item(url).complete = complete;
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = (url != null) ? items.get(url) : null;
        // Only the complete flag counts here, not the state.
        return item != null && item.complete;
    }

    /** Absolute path of the item's local file, or "" */
    public synchronized String getItemPath(String url) {
        CacheItem item = (url != null) ? items.get(url) : null;
        return (item != null && item.path != null) ? item.path : "";
    }

    public synchronized void setItemPath(String url, String path) {
        if (url == null) return;
        CacheItem item = item(url);
        item.path = path;
        // Only the last path segment is kept as fileName, and a null path clears both fields.
        item.fileName = (path != null) ? new File(path).getName() : null;
    }

    /** The path inside the cache directory where the file of url is stored */
    public String createTempPath(String url) {
        String name = url.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // Nothing is created on disk and the path is not stored on any item. A URL ending in '/'
        // gives a name of just the hash and "_".
        return new File(getCacheDirectory(), hash(url) + "_" + name).getPath();
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            // %040x pads to 40 hex digits, so leading zero bytes are kept. The first 16 digits are
            // 64 bits of the digest.
            return String.format("%040x", new BigInteger(1, digest)).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Directory of downloaded files, in the app's folder on the external storage */
    public String getCacheDirectory() {
        // The directory is named after this class's package and is not created here.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /** The path written while the item is downloading */
    public String getItemTempPath(String key) {
        String path = getItemPath(key);
        // An item with no path gives "" rather than ".part", so callers must check for empty.
        return path.length() > 0 ? path + ".part" : "";
    }

    /** The item, or CacheItem.empty() */
    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = (key != null) ? items.get(key) : null;
        // The stored item is returned itself, so changes made through it skip the lock and the
        // status listener.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized void setPriority(String key, int priority) {
        if (key != null) item(key).priority = priority;
    }

    public void setPriorityStatus(String key, int priority, CacheItem.CacheState status) {
        // This is not atomic, because the two steps take the lock separately. Another thread can
        // see the new priority with the old status.
        setPriority(key, priority);
        setItemStatus(key, status);
    }

    // * * * File format, for AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater

    public synchronized void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: the version and the item count as ints, then per item the URL, the path ("" for
        // none), complete, the state's enum name and the priority. Items are written oldest first,
        // so read rebuilds the same order.
        out.writeInt(FORMAT_VERSION);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // writeUTF fails with an IOException for strings longer than 65535 encoded bytes.
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path != null ? item.path : "");
            out.writeBoolean(item.complete);
            out.writeUTF(item.state.name());
            out.writeInt(item.priority);
        }
        // The stream is flushed but not closed, because the caller owns it.
        out.flush();
    }

    public synchronized void read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        if (in.readInt() != FORMAT_VERSION) throw new IOException("Unknown cache file format");
        // Items are merged into what the map already holds. An existing URL keeps its place, and
        // each new URL can evict, so only the newest cacheSize entries survive. A zero or negative
        // count reads nothing.
        for (int count = in.readInt(); count > 0; count--) {
            String url = in.readUTF();
            String path = in.readUTF();
            CacheItem item = item(url);
            // fileName is not stored in the file, so it is derived again from the path.
            item.path = path.length() > 0 ? path : null;
            item.fileName = path.length() > 0 ? new File(path).getName() : null;
            item.complete = in.readBoolean();
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // A truncated or bad file fails partway, and the items read before the failure
                // stay in the map.
                throw new IOException("Bad cache item state", e);
            }
            item.priority = in.readInt();
        }
    }
}
