/*
 * Runs AudioplayerActivity against a local server that answers every path with four bytes of
 * audio/wav, with AudioCacheService bound and the other services run by Host. Tests tap rows to
 * download and play a track, long-press rows to show track info, and check that lookup errors
 * reach the activity. setUp points the audio_base_url setting at the server and clears the static
 * current playlist, so the first start in each test expands the playlist anew. Every test must
 * call start(), because tearDown destroys the screen it builds.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private static final String DOWNLOADED = "com.albetro.DJDUGEM2018RemixSouQy.AudioCache.broadcast.DOWNLOADED";
    private HttpServer server;
    private Host host;
    private AudioCacheService cache;
    private ActivityController<AudioplayerActivity> screen;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The declared length of 4 matches the single write, so the body is complete once the
            // stream is closed.
            exchange.sendResponseHeaders(200, 4);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[] {'R', 'I', 'F', 'F'});
            out.close();
        });
        server.start();
        host = new Host(AudioplayerPlaylistManager.PLAYLIST_LOADED, AudioplayerPlaylistManager.PLAYLIST_EXPANDED,
                AudioplayerPlaylistManager.PLAYLIST_SAVED, DOWNLOADED);
        cache = host.bind(AudioCacheService.class);
        // commit writes the setting before the activity reads it, so every track URL points at
        // this server in the same form url() builds.
        host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("audio_base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        server.stop(0);
        screen.destroy();
        host.close();
    }

    private RecyclerView start() throws Exception {
        screen = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.track_list);
        // Three rows means the playlist is listed, and a non-null audioCache means the activity
        // has bound the cache service.
        host.await(() -> list.getChildCount() == 3 && screen.get().audioCache != null);
        return list;
    }

    private String title(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.track_title)).getText().toString();
    }

    private String url(String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    private void awaitPlaying(String path) throws Exception {
        host.await(() -> {
            AudioService audio = host.service(AudioService.class);
            return audio.player != null && audio.player.isPlaying();
        });
        // The player must be playing the cached file, not the remote URL.
        assertEquals(DataSource.toDataSource(path), shadowOf(host.service(AudioService.class).player).getDataSource());
    }

    @Test
    public void listsThePlaylistExpandedFirstThenLoaded() throws Exception {
        RecyclerView list = start();
        assertEquals("Track 1", title(list, 0));
        assertNotNull(host.find(AudioplayerPlaylistManager.PLAYLIST_EXPANDED));
        host.awaitBroadcast(AudioplayerPlaylistManager.PLAYLIST_SAVED);

        // Destroying the screen and clearing the static playlist makes the second start read the
        // file the first one saved, so PLAYLIST_LOADED is sent this time.
        screen.destroy();
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        list = start();
        assertEquals("Track 3", title(list, 2));
        assertNotNull(host.find(AudioplayerPlaylistManager.PLAYLIST_LOADED));
    }

    @Test
    public void tappingAnUncachedTrackDownloadsAndPlaysIt() throws Exception {
        RecyclerView list = start();
        list.getChildAt(1).performClick();
        String path = cache.getFilePath(url("track2.wav"));
        // The shadow player plays only data sources it has been told about; this one is registered
        // before the awaits that let the download and playback go ahead.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        host.awaitBroadcast(DOWNLOADED);
        assertTrue(cache.isCached(url("track2.wav")));
        awaitPlaying(path);
    }

    @Test
    public void tappingACachedTrackPlaysItWithoutADownload() throws Exception {
        cache.downloadFile(url("track1.wav"));
        host.awaitBroadcast(DOWNLOADED);
        String path = cache.getFilePath(url("track1.wav"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        RecyclerView list = start();
        // Clearing started leaves only the services the tap launches, so the last check shows that
        // no FileDownloader ran.
        host.started.clear();
        list.getChildAt(0).performClick();
        awaitPlaying(path);
        assertFalse(host.started.contains("FileDownloader"));
    }

    private String cached(String file) throws Exception {
        cache.downloadFile(url(file));
        host.awaitBroadcast(DOWNLOADED);
        return cache.getFilePath(url(file));
    }

    /** Long-presses a track and waits for dialog 2; dialog 3 must be gone by then. */
    private String trackInfo(RecyclerView list, int position) throws Exception {
        // The long press starts the lookup, and infoReady turns true once the info dialog can be
        // read.
        list.getChildAt(position).performLongClick();
        host.await(() -> screen.get().infoReady);
        assertDialog3Gone();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        return shadowOf(info).getMessage().toString();
    }

    /** Dialog 3 was shown and is removed (Robolectric's removeDialog drops it without dismissing it). */
    private void assertDialog3Gone() {
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        assertNull(shadowOf(screen.get()).getDialogById(3));
    }

    @Test
    public void trackInfoShowsTheTracksMetadata() throws Exception {
        String path = cached("track1.wav");
        // The shadow retriever returns these values for this path; genre is left unset and shows
        // as empty.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "DJ Dugem");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remix 2018");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
        String info = trackInfo(start(), 0);
        assertTrue(info, info.startsWith("Title: Track 1\nArtist: DJ Dugem\nAlbum: Remix 2018\nGenre: \nYear: 2018"));
        assertTrue(info, info.endsWith("Sample track, 440 Hz\ntrack1.wav"));
    }

    @Test
    public void trackWithNothingToReadShowsTheItemsOwnFields() throws Exception {
        // Track 2 was never downloaded, so there is no file to read and the dialog shows only the
        // item's own fields.
        String info = trackInfo(start(), 1);
        assertTrue(info, info.startsWith("Title: Track 2\nArtist: \n"));
        assertTrue(info, info.endsWith("Sample track, 660 Hz\ntrack2.wav"));
    }

    @Test
    public void failingLookupShowsTheToastAndNoDialog() throws Exception {
        String path = cached("track3.wav");
        // The cache still records the track but its file is gone, so the lookup fails and its path
        // is what trackInfoError keeps.
        assertTrue(new File(path).delete());
        RecyclerView list = start();
        list.getChildAt(2).performLongClick();
        host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        assertDialog3Gone();
        assertFalse(screen.get().infoReady);
        assertEquals(path, screen.get().trackInfoError);
    }

    @Test
    public void lookupErrorKeepsTheMessageOfCodesMinusOneAndMinusThreeOnly() throws Exception {
        start();
        AudioplayerActivity activity = screen.get();
        // The callback is built directly for the first track, so that onError can be called with
        // chosen codes.
        AudioplayerTrackLoadCallback callback = new AudioplayerTrackLoadCallback(activity, activity.tracks.get(0));
        callback.onError("unreadable", -3);
        assertEquals("unreadable", activity.trackInfoError);
        // Code -2 leaves the message stored for code -3 in place.
        callback.onError("no cache", -2);
        assertEquals("unreadable", activity.trackInfoError);
    }
}
