/*
 * empty() returns a new item with an empty filePath, cached false, state READY and progress 0; the
 * public fields are checked by nothing here.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * One entry of an AudioCacheMap: where the file of a URI is kept and how far its download got.
 */
public class CacheItem {
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String filePath = "";
    public boolean cached;
    public CacheState state = CacheState.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
