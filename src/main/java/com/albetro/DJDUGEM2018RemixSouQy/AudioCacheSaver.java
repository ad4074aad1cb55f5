/*
 * onHandleIntent looks up the map that AudioCacheService registered under the requested name,
 * write turns a snapshot of it into one tab-separated line per item, and AudioCacheLoader's shared
 * reply reports the outcome. startForeground is called from onCreate, before any intent is
 * handled, and AudioCacheUpdater reuses both it and write.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Writes the map registered under FILENAME to the app file of that name (the format that
 * AudioCacheLoader reads) and broadcasts SAVED, CANCELLED or ERROR with FILENAME. It is started
 * as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onHandleIntent gets the first intent, so the service is in the
        // foreground before any file work starts.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.extra.FILENAME");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            // A name with nothing registered is reported as ERROR rather than written as an empty
            // file.
            if (cache == null) {
                throw new IOException("No cache registered as " + fileName);
            }
            write(this, fileName, cache);
        } catch (InterruptedIOException e) {
            result = "CANCELLED";
        } catch (IOException e) {
            result = "ERROR";
        }
        AudioCacheLoader.reply(this, "com.albetro.DJDUGEM2018RemixSouQy.AudioCacheSaver.broadcast." + result, intent);
    }

    static void write(Context context, String fileName, AudioCacheMap cache) throws IOException {
        // FileOutputStream without append truncates the file, so each save replaces its contents
        // rather than adding to them.
        Writer writer = new OutputStreamWriter(new FileOutputStream(context.getFileStreamPath(fileName)), "UTF-8");
        try {
            // Lines follow the snapshot's access order, oldest first, so AudioCacheLoader.read,
            // applying them in order, rebuilds the same recency order.
            for (Map.Entry<String, CacheItem> entry : cache.snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                // The field order of key, cached, state, progress and path must match the indexes
                // that AudioCacheLoader.read parses.
                writer.write(entry.getKey() + "\t" + item.cached + "\t" + item.state.name() + "\t"
                        + item.progress + "\t" + item.filePath + "\n");
            }
        } finally {
            writer.close();
        }
    }

    /** A service started with startForegroundService must enter the foreground at once. */
    static void startForeground(Service service) {
        // AudioCacheSaver and AudioCacheUpdater share this notification id and the audio_cache
        // channel.
        service.startForeground(R.id.audio_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle(service.getString(R.string.app_name))
                        .build());
    }
}
