/*
 * A request Intent carries FROM_URI and TO_PATH, optionally ACCEPT_HEADER and
 * UNACCEPTABLE_MIME_TYPES. IntentService hands requests one at a time to onHandleIntent on a
 * worker thread, which streams the body into TO_PATH plus .part and renames it only once complete.
 * cancelledUris is the state shared by the main thread, where onStartCommand adds a URI as soon as
 * CANCEL arrives, and the worker, which checks it before connecting and between reads. Every
 * outcome leaves through broadcast.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one transfer at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED and ERROR as local broadcasts that carry back the request's extras.
 * CANCEL is acted on in onStartCommand on the main thread, so it reaches a running transfer.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.albetro.DJDUGEM2018RemixSouQy.extra.";
    private static final String BROADCAST = "com.albetro.DJDUGEM2018RemixSouQy.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.albetro.DJDUGEM2018RemixSouQy.FileDownloader.action.CANCEL";
    /**
     * Minimum gap between PROGRESS broadcasts, so at most about two per second.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;
    /**
     * Backed by a ConcurrentHashMap because the main thread writes it while the worker reads it.
     */
    private final Set<String> cancelledUris = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uriStr = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uriStr != null) {
                cancelledUris.add(uriStr);
            }
        }
        // The CANCEL intent is queued like any other request, so it later reaches onHandleIntent
        // in order.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uriStr = intent.getStringExtra(EXTRA + "FROM_URI");
        // Removing the URI here lets a request for it sent after the CANCEL download normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every transfer queued before this CANCEL has been handled by now.
            cancelledUris.remove(uriStr);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // Missing extras fail at once with ERROR and no message.
        if (uriStr == null || toPath == null) {
            broadcast("ERROR", intent, null);
            return;
        }
        File target = new File(toPath);
        // The body goes to the .part file first, so TO_PATH receives only a complete download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A CANCEL that came while this request waited in the queue stops it before any
            // connection.
            if (cancelledUris.contains(uriStr)) {
                broadcast("CANCELLED", intent, null);
                return;
            }
            broadcast("DOWNLOADING", intent, null);
            connection = (HttpURLConnection) new URL(uriStr).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request; any status from 400 up gives ERROR such as "HTTP
            // 404 " plus the URI, before any .part file exists.
            int code = connection.getResponseCode();
            if (code >= 400) {
                broadcast("ERROR", intent, "HTTP " + code + " " + uriStr);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refused != null) {
                for (String mimeType : refused) {
                    // Prefix test on the lower-cased type: an entry "text/" refuses "text/html;
                    // charset=utf-8".
                    if (contentType.toLowerCase().startsWith(mimeType)) {
                        broadcast("ERROR", intent, "Unacceptable content type " + contentType + " " + uriStr);
                        return;
                    }
                }
            }
            // -1 when the server sends no length; it goes out unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked once per chunk of up to 8192 bytes, so a cancel takes effect at the
                    // next read and the partial file is removed.
                    if (cancelledUris.contains(uriStr)) {
                        out.close();
                        part.delete();
                        broadcast("CANCELLED", intent, null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk always reports; chunks 100 ms
                    // and 400 ms later stay silent, one 600 ms later reports.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total);
                        // putExtras merges the request's extras in, so listeners can tell which
                        // download the progress belongs to.
                        broadcast("PROGRESS", progress.putExtras(intent), null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // An existing target is deleted first; failing that or the rename becomes an
            // IOException and so an ERROR.
            if (target.exists() && !target.delete() || !part.renameTo(target)) {
                throw new IOException("Cannot write " + toPath);
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException e) {
            // Also covers a malformed FROM_URI, since MalformedURLException is an IOException.
            part.delete();
            broadcast("ERROR", intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(String name, Intent request, String errorMessage) {
        if (errorMessage != null) {
            // A copy is changed, leaving the caller's request intent as it was.
            request = new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        AudioCacheLoader.reply(this, BROADCAST + name, request);
    }
}
