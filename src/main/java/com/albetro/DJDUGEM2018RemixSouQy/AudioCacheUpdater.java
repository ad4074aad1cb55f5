/*
 * onHandleIntent finds the cache map for the requested file, either loading it from disk or
 * starting an empty one and registering it. It then marks the key as downloaded and rewrites the
 * whole file with AudioCacheSaver.write. The service is in the foreground from onCreate, and it
 * uses AudioCacheLoader.reply so the result broadcast carries every request extra back.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * SET_DOWNLOADED: marks KEY as cached at PATH in the cache file AUDIO_CACHE_FILENAME (read from
 * disk when no map is registered under that name), saves that file and broadcasts SAVED,
 * CANCELLED or ERROR carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a null intent, is dropped without a reply.
        if (intent == null || !"com.albetro.DJDUGEM2018RemixSouQy.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                // A missing file means nothing was saved yet, so an empty map with the default
                // capacity is used; other read errors fall through to ERROR and nothing is
                // registered.
                try {
                    cache = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
                // Registering before the map is changed lets later loads and saves by name find
                // this same map.
                AudioCacheService.registerCache(fileName, cache);
            }
            // The path and the cached flag are set before the state, so a status listener told
            // DOWNLOADED finds the item complete.
            cache.setFilePath(key, intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.PATH"));
            cache.setCached(key, true);
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is written, not just this key.
            AudioCacheSaver.write(this, fileName, cache);
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        AudioCacheLoader.reply(this, "com.albetro.DJDUGEM2018RemixSouQy.AudioCacheUpdater.broadcast." + result, intent);
    }
}
