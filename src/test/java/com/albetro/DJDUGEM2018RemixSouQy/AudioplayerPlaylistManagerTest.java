/*
 * Exercises AudioplayerPlaylistManager's load, save, expand and cancel actions by starting it with
 * explicit intents and waiting on its local broadcasts, whose status extra names the outcome. Host
 * delivers each started intent to a single service instance. The static current playlist, cleared
 * in setUp, carries playlists from one action to the next within a test. Several tests also check
 * the status the manager stores, through readStatus and the busy queries.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerPlaylistManagerTest {
    private Host host;

    @Before
    public void setUp() {
        // Recording all five actions lets a test wait for the one it expects and also count every
        // broadcast.
        host = new Host(AudioplayerPlaylistManager.PLAYLIST_LOADED, AudioplayerPlaylistManager.PLAYLIST_NOT_LOADED,
                AudioplayerPlaylistManager.PLAYLIST_SAVED, AudioplayerPlaylistManager.PLAYLIST_EXPANDED,
                AudioplayerPlaylistManager.ERROR);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent intent(String action, String fileName) {
        // Host.runStartedServices uses the explicit component to find the service class.
        Intent intent = new Intent(action, null, host.app, AudioplayerPlaylistManager.class);
        return intent.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, fileName);
    }

    private Intent expandIntent(String fileName) {
        // Expansion reads tracks from the four string-array resources and, because of the last
        // extra, saves the result under fileName.
        return intent(AudioplayerPlaylistManager.ACTION_EXPAND, fileName)
                .putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    private Intent run(Intent intent, String expected) throws Exception {
        // startService only queues the intent; awaitBroadcast runs it through Host.await.
        host.app.startService(intent);
        return host.awaitBroadcast(expected);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(AudioplayerPlaylistManager.EXTRA_STATUS);
    }

    /**
     * Saves a one-track playlist under fileName, then clears the static playlist and the recorded
     * broadcasts, so the caller starts from the file alone.
     */
    private Playlist savedPlaylist(String fileName) throws Exception {
        Playlist playlist = new Playlist("mix", "The mix");
        playlist.tracks.add(new AudioItem("One", "First", "one.wav", "audio"));
        AudioplayerPlaylistManager.setCurrentPlaylist(playlist);
        run(intent(AudioplayerPlaylistManager.ACTION_SAVE, fileName), AudioplayerPlaylistManager.PLAYLIST_SAVED);
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        host.broadcasts.clear();
        return playlist;
    }

    @Test
    public void loadsASavedFreshPlaylist() throws Exception {
        savedPlaylist("saved.playlist");
        run(AudioplayerPlaylistManager.createLoadIntent(host.app, "saved.playlist"),
                AudioplayerPlaylistManager.PLAYLIST_LOADED);
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals("mix", loaded.id);
        assertEquals("The mix", loaded.name);
        assertEquals("one.wav", loaded.tracks.get(0).url);
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(host.app));
        // Loading also hands the same playlist object to AudioService.
        assertEquals(loaded, AudioService.playlist);
    }

    @Test
    public void missingOrTruncatedFileIsNotLoaded() throws Exception {
        Intent notLoaded = run(AudioplayerPlaylistManager.createLoadIntent(host.app, "missing.playlist"),
                AudioplayerPlaylistManager.PLAYLIST_NOT_LOADED);
        // A missing file reports NOT_FOUND and leaves no current playlist.
        assertEquals("NOT_FOUND", status(notLoaded));
        assertNull(AudioplayerPlaylistManager.getCurrentPlaylist());

        host.broadcasts.clear();
        // A three-byte file cannot be read back as a playlist, so ERROR_LOADING is broadcast and
        // also stored.
        Files.write(host.app.getFileStreamPath("short.playlist").toPath(), new byte[] {0, 0, 1});
        notLoaded = run(AudioplayerPlaylistManager.createLoadIntent(host.app, "short.playlist"),
                AudioplayerPlaylistManager.PLAYLIST_NOT_LOADED);
        assertEquals("ERROR_LOADING", status(notLoaded));
        assertEquals(PlaylistStatus.ERROR_LOADING, AudioplayerPlaylistManager.readStatus(host.app));
    }

    @Test
    public void playlistOlderThanTheMaxAgeIsStale() throws Exception {
        savedPlaylist("old.playlist");
        // Twenty milliseconds of sleep exceed the 10 ms maximum age, so the saved file counts as
        // STALE.
        Thread.sleep(20);
        Intent load = intent(AudioplayerPlaylistManager.ACTION_LOAD, "old.playlist")
                .putExtra(AudioplayerPlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L);
        assertEquals("STALE", status(run(load, AudioplayerPlaylistManager.PLAYLIST_NOT_LOADED)));
    }

    @Test
    public void emptyFileNameIsALoadError() throws Exception {
        // An empty name fails with ERROR rather than PLAYLIST_NOT_LOADED.
        Intent error = run(AudioplayerPlaylistManager.createLoadIntent(host.app, ""), AudioplayerPlaylistManager.ERROR);
        assertEquals("ERROR_LOADING", status(error));
    }

    @Test
    public void expandBuildsTheTracksAndSavesThem() throws Exception {
        Playlist source = new Playlist("app", "App playlist");
        source.author = "DJ";
        AudioplayerPlaylistManager.setCurrentPlaylist(source);
        // Expansion builds three tracks from the resource arrays, keeps the source's id and
        // author, and saves the result; PLAYLIST_EXPANDED carries the id.
        run(expandIntent("expanded.playlist"), AudioplayerPlaylistManager.PLAYLIST_SAVED);
        Playlist expanded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.tracks.size());
        assertEquals(expanded, AudioService.playlist);
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals("track2.wav", expanded.tracks.get(1).url);
        assertEquals("DJ", expanded.author);
        assertEquals("app", host.find(AudioplayerPlaylistManager.PLAYLIST_EXPANDED)
                .getStringExtra(AudioplayerPlaylistManager.EXTRA_PLAYLIST_ID));

        // Reloading the saved file shows that the descriptions were written to it and not only
        // kept in memory.
        AudioplayerPlaylistManager.setCurrentPlaylist(null);
        run(AudioplayerPlaylistManager.createLoadIntent(host.app, "expanded.playlist"),
                AudioplayerPlaylistManager.PLAYLIST_LOADED);
        Playlist loaded = AudioplayerPlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.tracks.size());
        assertEquals("Sample track, 880 Hz", loaded.tracks.get(2).description);
    }

    @Test
    public void expandWithoutACurrentPlaylistFails() throws Exception {
        Intent error = run(expandIntent("never.playlist"), AudioplayerPlaylistManager.ERROR);
        assertEquals("ERROR_EXPANDING", status(error));
        // With no current playlist there is nothing to expand, and no file is written.
        assertFalse(host.app.getFileStreamPath("never.playlist").exists());
    }

    @Test
    public void saveWithoutAFileNameFails() throws Exception {
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("x", "X"));
        Intent error = run(intent(AudioplayerPlaylistManager.ACTION_SAVE, null), AudioplayerPlaylistManager.ERROR);
        // A null file name makes the save fail with ERROR_SAVING.
        assertEquals("ERROR_SAVING", status(error));
    }

    @Test
    public void cancelDuringALoadReportsCancelled() throws Exception {
        savedPlaylist("cancel.playlist");
        // The service is taken from Host and driven on the test thread: the cancel goes through
        // onStartCommand, then onHandleIntent runs the load, which meets the cancel that is
        // already pending.
        AudioplayerPlaylistManager manager = host.service(AudioplayerPlaylistManager.class);
        manager.onStartCommand(intent(AudioplayerPlaylistManager.ACTION_CANCEL, null), 0, 1);
        manager.onHandleIntent(AudioplayerPlaylistManager.createLoadIntent(host.app, "cancel.playlist"));
        Intent error = host.awaitBroadcast(AudioplayerPlaylistManager.ERROR);
        assertEquals("CANCELLED_LOADING", status(error));
        assertNull(host.find(AudioplayerPlaylistManager.PLAYLIST_LOADED));
    }

    @Test
    public void cancelBeforeAnExpandReportsCancelledOnce() throws Exception {
        AudioplayerPlaylistManager.setCurrentPlaylist(new Playlist("app", "App playlist"));
        AudioplayerPlaylistManager manager = host.service(AudioplayerPlaylistManager.class);
        manager.onStartCommand(intent(AudioplayerPlaylistManager.ACTION_CANCEL, null), 0, 1);
        manager.onHandleIntent(expandIntent("cancelled.playlist"));
        assertEquals("CANCELLED_EXPANDING", status(host.awaitBroadcast(AudioplayerPlaylistManager.ERROR)));
        // Only the cancellation is broadcast, with no save after it, and its status is stored.
        assertEquals(1, host.broadcasts.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, AudioplayerPlaylistManager.readStatus(host.app));
    }

    @Test
    public void busyQueriesFollowTheStoredStatus() throws Exception {
        // The manager's preferences are named by the package prefix without its last character.
        String prefs = AudioplayerPlaylistManager.getPackagePrefix();
        // As left by a service stopped while it expanded.
        host.app.getSharedPreferences(prefs.substring(0, prefs.length() - 1), 0).edit()
                .putString(AudioplayerPlaylistManager.STATUS, "EXPANDING").commit();
        assertTrue(AudioplayerPlaylistManager.isExpanding(host.app));
        assertTrue(AudioplayerPlaylistManager.isLoadingOrExpanding(host.app));
        // Running any load rewrites the stored status, so both busy queries turn false.
        run(AudioplayerPlaylistManager.createLoadIntent(host.app, "missing.playlist"),
                AudioplayerPlaylistManager.PLAYLIST_NOT_LOADED);
        assertFalse(AudioplayerPlaylistManager.isExpanding(host.app));
        assertFalse(AudioplayerPlaylistManager.isLoadingOrExpanding(host.app));
    }
}
