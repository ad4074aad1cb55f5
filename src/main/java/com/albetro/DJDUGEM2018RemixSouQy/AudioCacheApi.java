/*
 * AudioplayerActivity calls isCached and getFilePath with the full track URI, and startDownload
 * with a PendingIntent aimed at AudioService; after a true result it reads getFilePath again to
 * learn the download's file.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService (through LocalBinder) calls.
 */
public interface AudioCacheApi {
    interface StatusListener {
        /**
         * AudioCacheMap.setState calls this with the item's key as fileName.
         */
        void onStatusChange(String fileName, CacheItem.CacheState state);
    }

    boolean startDownload(String uriStr, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadFile(String uriStr);

    void cancelDownload(String uriStr);

    boolean deleteCache(String key);

    void switchFile(String fileName);

    void mergeCache(String fileName);

    boolean isCached(String uriStr);

    String getFilePath(String uriStr);

    CacheItem getItem(String uriStr);

    boolean containsItem(String key);
}
