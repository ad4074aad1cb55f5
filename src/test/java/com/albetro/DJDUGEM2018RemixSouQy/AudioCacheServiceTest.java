/*
 * Drives AudioCacheService through downloads, cancels, deletes and cache-file switches against a
 * local HTTP server, and waits on the service's local broadcasts through Host. Each response sends
 * 10000 bytes; for paths starting with /slow it then blocks on a latch before the last 10000,
 * which lets a test act while a download is mid-transfer. setUp creates the server before the
 * helpers build URLs from its port, and tearDown releases the latch before it stops the server.
 * The last test checks ColumnGridLayoutManager's column count on a RecyclerView of a given width.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String BROADCAST = "com.albetro.DJDUGEM2018RemixSouQy.AudioCache.broadcast.";
    private static final String EXTRA = "com.albetro.DJDUGEM2018RemixSouQy.extra.";
    /**
     * The server sends all 20000 bytes in two halves, so a finished download's file is exactly
     * AUDIO.length long.
     */
    private static final byte[] AUDIO = new byte[20000];
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body of any length, which allows the
            // pause in the middle of the body.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO, 0, 10000);
            out.flush();
            if (path.startsWith("/slow")) {
                try {
                    // The handler waits at most ten seconds, so it still finishes in a test that
                    // never counts down the latch.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write(AUDIO, 10000, 10000);
            out.close();
        });
        server.start();
        host = new Host(BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "DELETED",
                BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "STATUS_CHANGE");
        service = host.bind(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Counting down first frees any handler still waiting, so no exchange is left blocked when
        // the server stops.
        release.countDown();
        server.stop(0);
        host.close();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Asserts that the service accepted the start and waits for the DOWNLOADED broadcast;
     * Host.find returns the first match, so a second call in the same test returns at once on the
     * earlier broadcast.
     */
    private String download(String path) throws Exception {
        String url = url(path);
        assertTrue(service.startDownload(url, false, false, null));
        host.awaitBroadcast(BROADCAST + "DOWNLOADED");
        return url;
    }

    @Test
    public void downloadsIntoTheCacheAndLeavesTheForeground() throws Exception {
        String url = download("/track.mp3");
        assertTrue(service.isCached(url));
        File file = new File(service.getFilePath(url));
        assertEquals(AUDIO.length, file.length());
        assertEquals(url, host.find(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // A finished download ends the service's foreground state.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadThatDoesNotStartLeavesTheForeground() throws Exception {
        String url = download("/kept.mp3");
        // Starting an already cached URL is still accepted, and an empty URL is refused; in
        // neither case does the service stay in the foreground.
        assertTrue(service.startDownload(url, false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.startDownload("", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = url("/slow.mp3");
        service.startDownload(url, false, false, null);
        // Waiting for DOWNLOADING makes the cancel reach a transfer that is running and held
        // mid-body by the latch.
        host.await(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(url);
        // Delivers any intent that cancelDownload started before the server is released, so the
        // cancel is handled before the body can finish.
        host.runStartedServices();
        release.countDown();
        host.await(() -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(url));
        // The partial file is removed along with the entry.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String url = download("/delete.mp3");
        String path = service.getFilePath(url);
        assertTrue(service.deleteCache(url));
        Intent deleted = host.awaitBroadcast(BROADCAST + "DELETED");
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String url = download("/late.mp3");
        String path = service.getFilePath(url);
        assertTrue(service.deleteCache(url));
        // onDestroy is called right after deleteCache, yet the DELETED broadcast with the old path
        // still arrives.
        service.onDestroy();
        assertEquals(path, host.awaitBroadcast(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test
    public void firstSwitchFileKeepsTheEntriesGatheredBefore() throws Exception {
        service.setItemFlag("http://example/early.mp3", true);
        // new.cache does not exist yet, so loading it ends in an ERROR broadcast; the entry
        // flagged before the first switch survives it.
        service.switchFile("new.cache");
        host.awaitBroadcast(BROADCAST + "ERROR");
        assertTrue(service.isCached("http://example/early.mp3"));
    }

    @Test
    public void switchFileSavesTheOldMapAndLoadsTheNewOne() throws Exception {
        service.switchFile("first.cache");
        service.setItemFlag("http://example/a.mp3", true);
        service.switchFile("second.cache");
        // Switching saves the old map under its own name, which the SAVED broadcast reports, and
        // the new map lacks the old entry.
        Intent saved = host.awaitBroadcast(BROADCAST + "SAVED");
        assertEquals("first.cache", saved.getStringExtra(EXTRA + "FILENAME"));
        assertFalse(service.isCached("http://example/a.mp3"));
        // As after a restart: nothing of first.cache is left in memory.
        AudioCacheService.registerCache("first.cache", null);
        service.switchFile("first.cache");
        // The entry can only come back by reading first.cache from disk, which a LOADED broadcast
        // with that name confirms.
        host.await(() -> service.isCached("http://example/a.mp3"));
        assertEquals("first.cache", host.find(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void mergeCacheFoldsAnotherFilesEntriesIn() throws Exception {
        // A second service instance builds and saves other.cache; the SAVE_CACHE action is handed
        // straight to onStartCommand.
        AudioCacheService other = host.bind(AudioCacheService.class);
        other.switchFile("other.cache");
        other.setItemFlag("http://example/b.mp3", true);
        other.onStartCommand(new Intent("com.albetro.DJDUGEM2018RemixSouQy.AudioCache.action.SAVE_CACHE"), 0, 1);
        host.awaitBroadcast(BROADCAST + "SAVED");
        File otherFile = other.getFileStreamPath("other.cache");
        assertTrue(otherFile.exists());
        service.switchFile("main.cache");
        service.mergeCache("other.cache");
        // Merging adds the other file's entries and deletes that file.
        host.await(() -> service.isCached("http://example/b.mp3") && !otherFile.exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.switchFile("earlier.cache");
        String url = url("/slow-other.mp3");
        service.startDownload(url, false, false, null);
        // The download starts under earlier.cache and is held mid-body while the service switches
        // to later.cache.
        host.await(() -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        service.switchFile("later.cache");
        release.countDown();
        host.awaitBroadcast(BROADCAST + "DOWNLOADED");
        assertFalse(service.isCached(url));
        // The finished entry goes into the map the download started under, not the current one,
        // and that map's saved file begins with the URL, a tab and true.
        assertTrue(AudioCacheService.getCache("earlier.cache").isCached(url));
        String saved = new String(Files.readAllBytes(service.getFileStreamPath("earlier.cache").toPath()), "UTF-8");
        assertTrue(saved, saved.startsWith(url + "\ttrue"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        String url = url("/page.html");
        service.startDownload(url, false, false, null);
        // The text/html content type makes the download fail with a message naming that type, and
        // the item is left in ERROR.
        Intent error = host.awaitBroadcast(BROADCAST + "ERROR");
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertFalse(service.isCached(url));
    }

    @Test
    public void missingMergeSourceIsNotAskedForAgain() throws Exception {
        service.mergeCache("missing.cache");
        // The first merge of a missing file starts a service, which records a notfound_ preference
        // for that name.
        assertTrue(host.runStartedServices());
        host.await(() -> service.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_missing.cache", false));
        service.mergeCache("missing.cache");
        // With the preference set, the second merge starts no service and no LOADED broadcast
        // follows.
        assertFalse(host.runStartedServices());
        assertNull(host.find(BROADCAST + "LOADED"));
    }

    /**
     * Shows a RecyclerView of the given pixel width and 600 pixels high in a new activity, then
     * idles the main looper so that layout runs and the manager settles its span count.
     */
    private RecyclerView columnGrid(int columns, int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, columns));
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(width, 600));
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    private int spanCount(RecyclerView recyclerView) {
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    /**
     * The mdpi qualifier makes one dp equal one pixel, so the 1200dp screen width is the 1200 that
     * the comments below divide.
     */
    @Test
    @Config(qualifiers = "w1200dp-h900dp-large-mdpi")
    public void columnGridFitsColumnsToALargeScreen() {
        // Ideal column width 1200 / 3 = 400; 1800 wide gives deltas 200, 50, 40, 100: five columns.
        assertEquals(5, spanCount(columnGrid(3, 1800)));
        // Ideal width 1200 / 1: columns 1 to 9 are tried and 9 is the closest. A reattach counts
        // again from the one column asked for.
        RecyclerView recyclerView = columnGrid(1, 12000);
        assertEquals(9, spanCount(recyclerView));
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // After the view is reattached and laid out again, the count is again 9.
        assertEquals(9, spanCount(recyclerView));
    }
}
