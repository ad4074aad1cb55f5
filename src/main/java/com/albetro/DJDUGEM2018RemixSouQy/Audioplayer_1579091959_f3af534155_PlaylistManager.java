/*
 * Works through load, expand, save and cancel requests one at a time on the IntentService worker
 * thread and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so other components can check progress through
 * readStatus and the is… helpers without binding to the service. The current playlist lives in a
 * static field: a successful load sets it, an expand reads it and replaces it with the expanded
 * playlist, and a save writes whatever it holds. Cancel is handled in onStartCommand, so it takes
 * effect before work that is already queued runs.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles loading, expanding and saving playlists in the background.
 */
public class Audioplayer_1579091959_f3af534155_PlaylistManager extends IntentService {
    /**
     * Extra keys share a shorter prefix than the action and broadcast names below, which begin
     * with getActionPrefix().
     */
    private static final String EXTRA_FILENAME =
            "com.albetro.DJDUGEM2018RemixSouQy" + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
            "com.albetro.DJDUGEM2018RemixSouQy" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = 
            "com.albetro.DJDUGEM2018RemixSouQy" + ".PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = 
            "com.albetro.DJDUGEM2018RemixSouQy" + ".PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
            "com.albetro.DJDUGEM2018RemixSouQy" + ".PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
            "com.albetro.DJDUGEM2018RemixSouQy" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
            "com.albetro.DJDUGEM2018RemixSouQy" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.albetro.DJDUGEM2018RemixSouQy" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = 
            "com.albetro.DJDUGEM2018RemixSouQy" + ".PlaylistManager.extra.STATUS";
    /**
     * Action and broadcast names all start with the string returned by getActionPrefix(), so
     * receivers can build or match them from that prefix.
     */
    private static final String ACTION_LOAD = 
            "com.albetro.DJDUGEM2018RemixSouQy" + ".Audioplayer_1579091959_f3af534155.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
            "com.albetro.DJDUGEM2018RemixSouQy" + ".Audioplayer_1579091959_f3af534155.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = 
            "com.albetro.DJDUGEM2018RemixSouQy" + ".Audioplayer_1579091959_f3af534155.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.albetro.DJDUGEM2018RemixSouQy" + ".Audioplayer_1579091959_f3af534155.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.albetro.DJDUGEM2018RemixSouQy" + ".Audioplayer_1579091959_f3af534155.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.albetro.DJDUGEM2018RemixSouQy" + ".Audioplayer_1579091959_f3af534155.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.albetro.DJDUGEM2018RemixSouQy" + ".Audioplayer_1579091959_f3af534155.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.albetro.DJDUGEM2018RemixSouQy" + ".Audioplayer_1579091959_f3af534155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR =
            "com.albetro.DJDUGEM2018RemixSouQy" + ".Audioplayer_1579091959_f3af534155.PlaylistManager.broadcast.ERROR";
    /**
     * SharedPreferences file that holds only the status entry, so the last status persists across
     * service instances and can be read from outside the service.
     */
    private static final String PREFS_NAME = 
            "com.albetro.DJDUGEM2018RemixSouQy" + ".Audioplayer_1579091959_f3af534155.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Assigned in onCreate, so it exists before onHandleIntent sends any broadcast; it delivers
     * only inside this app's process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread assigns it, while onStartCommand and onDestroy on the
     * main thread read it and mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent in onStartCommand. Once set, it stays true for this service
     * instance, so every later load or expand handled by the same instance is reported as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value most recently written to preferences by setStatus; broadcastError and the
     * not-loaded broadcast read it for their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist; ACTION_EXPAND and ACTION_SAVE work on whatever it holds.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1579091959_f3af534155_PlaylistManager() {
        super("Audioplayer_1579091959_f3af534155_PlaylistManager");
    }

    /**
     * Creates an intent that asks this service to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 switches off the age check in loadPlaylist, because that check runs only
        // when maxAgeMillis > 0.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1579091959_f3af534155_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Override default of 24 hours to always load playlist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an I/O error, and leaves the
     * reason in status. If the loader is cancelled without failing, the status stays LOADING as
     * set by the caller. Worked example: with the default max age of 86,400,000 ms, a file whose
     * timestamp is 25 hours before startTime gives an age of 90,000,000 ms, which exceeds the
     * limit, so the status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return playlist;
        try {
            // Taken before open, so the time spent reading the file does not count toward the
            // playlist's age.
            long startTime = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            else {
                long ageMillis = startTime - loader.timestamp;
                // A negative age means the stored timestamp is later than now; this is also
                // treated as stale rather than fresh.
                if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the playlist before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);

            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Get the last status stored by this service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet. valueOf throws
        // IllegalArgumentException if the stored text is not the name of a PlaylistStatus
        // constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String stored = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(stored);
        }
        return status;
    }

    /**
     * Prefix shared by this service's action and broadcast names.
     */
    public static String getActionPrefix() {
        return "com.albetro.DJDUGEM2018RemixSouQy" + ".Audioplayer_1579091959_f3af534155.PlaylistManager.";
    }

    /**
     * Lets a caller supply the playlist that ACTION_EXPAND and ACTION_SAVE will use without
     * running a load first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename fails before any I/O. When the filename is null, the error
        // broadcast carries no filename extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field, so a cancel or onDestroy on the main thread can reach the
        // loader while it saves.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field before the preferences, so code that reads status right afterwards, such
     * as broadcastError, sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent message = new Intent();
        message.setAction(BROADCAST_PLAYLIST_SAVED);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        message.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(message);
    }

    @SuppressWarnings("SameParameterValue")
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is stored before this method returns
                // and before any broadcast that follows it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent message = new Intent();
        message.setAction(BROADCAST_ERROR);
        message.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers use the status to tell which failure or cancellation happened; the filename
        // and playlist id are added only when they are known.
        message.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            message.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            message.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(message);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the stored status rather than the field, so they work from any component
     * that has a context, even when the service is not running. A status that was stored last
     * stays readable until something overwrites it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override public void onCreate() {
        super.onCreate();
        // Created here, before the first onHandleIntent call, because every broadcast path depends
        // on it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // Cancel the loader unless a save is in progress.
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isSaving() || loader.isLoading())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // Cancel the expander if it is still working.
        if (expander != null &&
                (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        // A null intent returns without touching status or sending a broadcast.
        if (intent == null) return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Set before the file is read, so isLoadingOrExpanding reports true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to 24 hours.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            Playlist playlist;

            if (filename != null && ! "".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillis);

                // Checks three cancellation sources: the service flag, the loader and an expander
                // left from an earlier expand. If any one is set, the result is reported as
                // CANCELLED_LOADING even when a playlist was read, and currentPlaylist is not
                // replaced.
                if (! cancelled &&
                        (loader == null || ! loader.isCancelled()) &&
                        (expander == null || ! expander.isCancelled())) {
                    Intent broadcast;

                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    else {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra tells receivers why nothing was loaded, for example
                        // STALE or NOT_FOUND as set by loadPlaylist.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
                else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }
            else {
                // A missing or empty filename fails without opening anything.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        }

        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = currentPlaylist;
            String playlistId;
            Playlist expandedPlaylist = null;

            if (playlist != null) {
                playlistId = playlist.id;
                // The four array resource ids all default to 0 when absent, so callers must supply
                // each of them for getStringArray to find an array.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Worked example: with a null filename, "".equals(null) is false, so the flag
                // alone decides. A true flag then reaches savePlaylist, which rejects the null
                // name with ERROR_SAVING after the expanded broadcast has already been sent.
                boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked before reading any resources, so a cancel that arrived while this intent
                // waited in the queue skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }

                else if (playlist != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander =
                                new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files =
                                    resources.getStringArray(filesResId);
                            String[] titles =
                                    resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            // Metadata is copied from the current playlist, so the expanded
                            // playlist keeps the same url, author, description and artwork; the id
                            // and name are passed to the constructor.
                            expander.url = playlist.url;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expandedPlaylist =
                                    expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that arrives during expansion, through onStartCommand or onDestroy,
                // takes priority over a playlist that was already built; that playlist is then
                // dropped.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (expandedPlaylist != null) {
                    Intent broadcast;

                    // Order here: status becomes EXPANDED, AudioService is notified,
                    // currentPlaylist is replaced, the broadcast is sent, and then an optional
                    // save moves the status on to SAVING and finally SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else {
                    // Reached when the resources were unavailable or the build returned null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else {
                // With no current playlist there is nothing to expand, so the error broadcast
                // carries neither a filename nor a playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again. For a null playlist or filename, it moves straight
            // on to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }

        else if (ACTION_CANCEL.equals(action)) {
            // Does nothing here. onStartCommand sets cancelled as soon as
            // this service receives this intent, so that later load or
            // expand intents are reported as cancelled. Setting it here
            // would be too late, because a load or expand queued before
            // this intent would have to finish first.
        }
    }

    /**
     * Runs on the main thread for each start request, before super queues the intent, so a cancel
     * can mark work that is already running or waiting.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Flag queued loads and expands as cancelled, and cancel any
                // load or expand in progress.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop the service once the current work returns.
                stopSelf();
            }
        }

        // super queues every intent for onHandleIntent, the cancel intent included, and there it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
