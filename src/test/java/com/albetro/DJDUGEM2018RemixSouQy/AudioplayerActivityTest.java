package com.albetro.DJDUGEM2018RemixSouQy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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
            exchange.sendResponseHeaders(200, 4);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[] {'R', 'I', 'F', 'F'});
            out.close();
        });
        server.start();
        host = new Host(AudioplayerPlaylistManager.PLAYLIST_LOADED, AudioplayerPlaylistManager.PLAYLIST_EXPANDED,
                AudioplayerPlaylistManager.PLAYLIST_SAVED, DOWNLOADED);
        cache = host.bind(AudioCacheService.class);
        host.app.getSharedPreferences("settings", 0).edit()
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
        assertEquals(DataSource.toDataSource(path), shadowOf(host.service(AudioService.class).player).getDataSource());
    }

    @Test
    public void listsThePlaylistExpandedFirstThenLoaded() throws Exception {
        RecyclerView list = start();
        assertEquals("Track 1", title(list, 0));
        assertNotNull(host.find(AudioplayerPlaylistManager.PLAYLIST_EXPANDED));
        host.awaitBroadcast(AudioplayerPlaylistManager.PLAYLIST_SAVED);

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
        host.started.clear();
        list.getChildAt(0).performClick();
        awaitPlaying(path);
        assertFalse(host.started.contains("FileDownloader"));
    }
}
