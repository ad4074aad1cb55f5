/*
 * Wraps an access-ordered LinkedHashMap whose removeEldestEntry evicts past the capacity. Setters
 * create an entry on first use; getters never create one. Most methods lock on the map object
 * itself, and merge copies under the other map's lock before it takes its own. Setting a state
 * notifies statusListener, and evicting an item with a file path deletes that file and notifies
 * deleteListener. AudioCacheLoader and AudioCacheSaver turn a map into a tab-separated file and
 * back, through the setters and snapshot.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by URI. Holds at most capacity items: past that the
 * least recently used item is dropped, its file deleted and deleteListener told.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String keyName, String filePath, boolean success);
    }

    /**
     * With capacity 0 every put is evicted at once (size 1 > 0), so EMPTY never holds an item and
     * its getters always answer with CacheItem.empty().
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are read once into a local before the call, so a listener
     * that another thread clears is never invoked as null.
     */
    public volatile DeleteListener deleteListener;
    public volatile AudioCacheApi.StatusListener statusListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access, so get and put move a key to the end
        // and the eldest entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Called after each put. With capacity 2 holding a then b, reading a makes the
                // order b, a; putting c then gives size 3 > 2, so b is dropped and its file
                // deleted.
                boolean full = size() > capacity;
                if (full) {
                    // This runs inside the put, so the deletion and the listener call happen while
                    // the map's lock is held.
                    onDropped(eldest.getKey(), eldest.getValue().filePath);
                }
                return full;
            }
        };
    }

    private void onDropped(String keyName, String filePath) {
        // An item without a path has no file, so its eviction calls no listener.
        if (filePath != null && filePath.length() > 0) {
            File file = new File(filePath);
            // A file that is already gone counts as success; only a failed delete reports false.
            boolean success = !file.exists() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(keyName, filePath, success);
            }
        }
    }

    /**
     * Every setter goes through here, so setting any field of an unknown key adds it and can evict
     * the eldest item; the field itself is written after the lock is released.
     */
    private synchronized CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChange(key, state);
        }
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setFilePath(String key, String filePath) {
        item(key).filePath = filePath;
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        // Progress is set first, so the status listener called by setState already sees the new
        // progress.
        setProgress(key, progress);
        setState(key, state);
    }

    /**
     * containsKey does not count as an access, so unlike getItem it leaves the eviction order
     * alone.
     */
    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** The item of key, or an empty item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not stored, so asking about a missing key neither adds it nor evicts
        // anything.
        return item != null ? item : CacheItem.empty();
    }

    /** Takes in every item of other; other's item wins where both hold a key. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copying under other's lock and then putting under this lock never holds both locks at
        // once, so two maps merging into each other cannot deadlock. Both maps then share the same
        // CacheItem objects; putAll moves each merged key to the newest end and may evict this
        // map's oldest items.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    synchronized Map<String, CacheItem> snapshot() {
        // A copy taken under the lock lets AudioCacheSaver iterate while other threads keep
        // changing the map; iterating the copy does not change the access order.
        return new LinkedHashMap<String, CacheItem>(items);
    }

    /** The app's own temporary folder (Android points java.io.tmpdir at it), so no Context is needed. */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public String generateFilePath(String uriStr) {
        // A URI ending in /Song.mp3 gives the name Song.mp3 and the extension .mp3, so the path is
        // the directory plus the hex of the URI's hashCode plus .mp3; a URI without a slash uses
        // the whole string as the name.
        String name = uriStr.substring(uriStr.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // Characters other than letters, digits and dots are stripped, so the name a.mp3?x=1 gives
        // the extension .mp3x1; a name without a dot gets no extension.
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        return new File(getDirectory(), Integer.toHexString(uriStr.hashCode()) + extension).getPath();
    }

    public String getTempPath(String uriStr) {
        // The .part file sits beside the final file, with the same name plus .part.
        return generateFilePath(uriStr) + ".part";
    }
}
