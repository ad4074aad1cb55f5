/*
 * Looks up a track's cached file and checks that it exists and can be read, then reports through
 * the callback, where onError, when it is called, always comes before onLoaded.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import java.io.File;

/**
 * Resolves a track to the file its metadata can be read from: the cached download, if any. A
 * failed lookup is told to onError with its code, and onLoaded always follows with the result.
 */
public class TrackInfoLoader {
    /** The cache records a file for the track, but the file is gone; the message is its path. */
    static final int ERROR_NOT_FOUND = -1;
    /** No cache to look in yet. */
    static final int ERROR_NO_CACHE = -2;
    /** The file is there but cannot be read; the message is its path. */
    static final int ERROR_NOT_READABLE = -3;

    public interface LoadCallback {
        void onLoaded(ItemResult result);

        void onError(String message, int code);
    }

    private final AudioCacheApi cache;

    TrackInfoLoader(AudioCacheApi cache) {
        this.cache = cache;
    }

    void load(String url, LoadCallback callback) {
        String path = null;
        int error = 0;
        if (cache == null) {
            error = ERROR_NO_CACHE;
        } else if (cache.isCached(url)) {
            path = cache.getFilePath(url);
            File file = new File(path);
            error = !file.exists() ? ERROR_NOT_FOUND : !file.canRead() ? ERROR_NOT_READABLE : 0;
        }
        if (error != 0) {
            // With no cache the path is still null, so the URL becomes the message.
            callback.onError(path != null ? path : url, error);
        }
        // For a URL the cache never recorded, error stays 0 and path stays null, so onLoaded gets
        // (null, 0) and onError is not called; after a failed check the path is dropped and only
        // the code is passed on.
        callback.onLoaded(new ItemResult(error == 0 ? path : null, error));
    }
}
