/*
 * Runs on the IntentService worker thread, one request at a time. read parses the file into a
 * fresh map, onHandleIntent turns each kind of failure into a result name, and reply sends that
 * result as a local broadcast. read is also called directly by AudioCacheUpdater, and reply by the
 * saver and the updater, so all three services share the file format and the shape of the
 * broadcast.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap, registers it under that name and
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 * The file holds one line per item: key, cached, state, progress and file path, split by tabs.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no file name to read and no request to echo, so nothing is
        // broadcast.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME");
        String result = "LOADED";
        // registerCache is called only when the whole file parsed; on any failure it is not called
        // at all.
        try {
            AudioCacheService.registerCache(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        AudioCacheLoader.reply(this, "com.albetro.DJDUGEM2018RemixSouQy.AudioCacheLoader.broadcast." + result, intent);
    }

    /** Broadcasts the result action locally, carrying back the request's extras. */
    static void reply(Context context, String action, Intent request) {
        Intent broadcast = new Intent(action);
        // The category lets the broadcast match filters that declare CATEGORY_DEFAULT, as
        // AudioplayerActivity's does; an intent matches only filters that list all of its
        // categories.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    /**
     * The new map has no delete listener and no status listener, so building it notifies no one.
     * Lines are applied in file order, which is the order the saver wrote, so recency is kept; a
     * file with more lines than the default capacity evicts its earliest entries while loading and
     * deletes their files.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(context.getFileStreamPath(fileName)), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 5 keeps any tab inside the path in the last field: a line of key,
                // true, DOWNLOADED, 100 and a path holding a tab still splits into exactly five
                // fields.
                String[] fields = line.split("\t", 5);
                // A short line, including an empty one (which splits into a single field), fails
                // the whole load as ERROR.
                if (fields.length < 5) {
                    throw new IOException("Bad cache line in " + fileName);
                }
                cache.setCached(fields[0], Boolean.parseBoolean(fields[1]));
                // The state text must match a CacheState constant name exactly, as AudioCacheSaver
                // writes it with name().
                cache.setProgressAndState(fields[0], Integer.parseInt(fields[3]), CacheItem.CacheState.valueOf(fields[2]));
                cache.setFilePath(fields[0], fields[4]);
            }
        } finally {
            // Closing in finally also closes the file after a parse failure; a missing file throws
            // from the constructor before the try, so then there is nothing to close.
            reader.close();
        }
        return cache;
    }
}
