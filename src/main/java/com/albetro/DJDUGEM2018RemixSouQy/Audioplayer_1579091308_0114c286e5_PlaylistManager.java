/*
 * Runs playlist work on the service's background worker thread. Load intents read a playlist file
 * through a PlaylistLoader and check its age, expand intents build a longer playlist from four
 * string-array resources through a PlaylistExpander, and save intents write the current playlist
 * to a file. Each step records a PlaylistStatus in a private SharedPreferences file, which the
 * static readStatus and is… helpers let other components poll. Each outcome is also announced as a
 * local broadcast. Cancel intents are acted on in onStartCommand on the main thread, so they can
 * flag a running loader or expander instead of waiting in the queue behind it.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * An IntentService used to load, expand, save and track the status of a Playlist instance.
 */
public class Audioplayer_1579091308_0114c286e5_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance (an IntentService stops itself once its queue
     * is empty) and is shared with callers of the static accessors; it is replaced when a load or
     * expand broadcast is sent, and read by expand and save.
     */
    private static Playlist currentPlaylist;

    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, so it needs volatile; nothing here resets it for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status, used for the status extra in broadcasts and by onDestroy;
     * the copy other components read lives in SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader or expander of the most recent operation, so that cancel and onDestroy can
     * reach it from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private static final String RSRC_PKG = "com.samplestudio.DJDUGEM2018RemixSouQy";
    private static final String PKG_PREFIX = RSRC_PKG + ".Audioplayer_1579091308_0114c286e5.";

    private static final String PREFS_NAME = PKG_PREFIX + "PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_PREFIX = PKG_PREFIX + "PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extras use RSRC_PKG directly rather than PKG_PREFIX, so receivers must use these constants
     * rather than build the names from the action prefix.
     */
    private static final String EXTRA_PREFIX = RSRC_PKG + ".PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A value of zero or less accepts a file of any age; when the extra is absent, onHandleIntent
     * uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = PKG_PREFIX + "PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private LocalBroadcastManager broadcaster;

    /**
     * The status of the PlaylistManager is stored in a SharedPreferences map.
     * Other components can retrieve it directly or receive it via a broadcast message.
     * @see PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when the preferences file or the key is missing.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefsMap = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefsMap != null && prefsMap.contains(STATUS_KEY)) {
            String statusStr = prefsMap.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // storeStatus only ever writes name() values.
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * Is this PlaylistManager currently loading or expanding a Playlist instance?
     * @return Boolean <p/>Is it?
     * @see #ACTION_LOAD
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Reflects the last stored status, not whether a service instance is running right now.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Set this PlaylistManager's current Playlist instance.
     * @param playlist A Playlist instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get this PlaylistManager's current Playlist instance.
     * @return A Playlist instance.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Is this PlaylistManager currently expanding a Playlist instance?
     * @return Boolean <p/>Is it?
     * @see #ACTION_EXPAND
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Is this PlaylistManager currently saving or expanding a Playlist instance?
     * @return Boolean <p/>Is it?
     * @see #ACTION_SAVE
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Build an Intent for specifying the name of a local playlist file to load.
     */
    static Intent newLoadIntent(Context context, String fileName) {
        // Explicit intent with no data URI, addressed to this service class.
        Intent intent = new Intent(
                ACTION_LOAD,
                null, context, Audioplayer_1579091308_0114c286e5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero turns off the staleness check, so a file loaded through this intent is accepted
        // whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    public Audioplayer_1579091308_0114c286e5_PlaylistManager() {
        // The name is given to the IntentService's worker thread.
        super("Audioplayer_1579091308_0114c286e5_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go only to receivers registered in this app's process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the file name is checked, so anyone polling sees LOADING as soon as
                // the intent is handled.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));

                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // loadPlaylist stores its own outcome status; a null return covers stale, not
                // found, failed and cancelled loads.
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Checked after loading returns, so a cancel that arrives during open ends in
                // CANCELLED_LOADING and no loaded broadcast, even if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(fileName, playlist);
                } else {
                    // The status set by loadPlaylist travels in the broadcast, letting receivers
                    // tell NOT_FOUND, STALE and ERROR_LOADING apart.
                    broadcastPlaylistNotLoaded(fileName);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist origPlaylist = getCurrentPlaylist();
                Playlist newPlaylist = null;

                if (origPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Captured up front so that the error broadcasts below can name the playlist.
                final String playlistId = origPlaylist.id;
                // Each resource id defaults to 0 when its extra is missing; getStringArray throws
                // Resources.NotFoundException for an id that does not exist, so callers must
                // supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Needs the flag to be set and a name other than empty; a null name passes this
                // test, but savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylist.id);
                    return;
                } else if (origPlaylist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // Stored in the field before the slow addTracks call, so a cancel arriving
                        // meanwhile can reach it.
                        expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);

                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // Metadata is copied from the original, so only the track list differs
                            // in the built playlist.
                            expander.description = origPlaylist.description;
                            expander.url = origPlaylist.url;
                            expander.author = origPlaylist.author;
                            expander.artwork = origPlaylist.artwork;

                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel seen after building takes precedence over the result, so no expanded
                // broadcast is sent.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the new playlist; the broadcast carries its id and makes it
                    // current.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Runs only after a successful expansion; the status then moves from EXPANDED to
                // SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpand) {
                    savePlaylist(newPlaylist, fileName);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The current playlist may be null; savePlaylist turns that into ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once while
     * onHandleIntent may still be busy on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    // The loader is flagged by setting its state directly, while the expander is
                    // asked to cancel itself.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Requests that the service stop once the current work returns; onDestroy then
                // flags any loader or expander still in progress.
                stopSelf();
            }
        }

        // The superclass queues every intent, cancel included; when onHandleIntent reaches a
        // cancel intent it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader wraps the playlist being written, so it is left alone.
        // Otherwise only a loading or saving loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The new loader is kept in the field before opening, so a cancel can flag it while open is
     * running.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            long now;
            long age;

            try {
                now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with now at 5,000,000 and a timestamp of 1,400,000, age is
                    // 3,600,000 ms (one hour), within the one-day limit of 86,400,000, so the file
                    // counts as FRESH. A timestamp later than now gives a negative age, which
                    // counts as STALE unless maxAgeMillis is zero or less.
                    age = now - loader.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent
                        // broadcasts it and makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader that wraps the playlist; while the status is
            // SAVING, onDestroy leaves it untouched.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both copies, so broadcasts sent next and components that poll see the same value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(STATUS_KEY, newStatus);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefsMap = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefsMap != null) {
            SharedPreferences.Editor prefsEditor = prefsMap.edit();

            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the value is on disk before
                // the next step or broadcast.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before sending, so a receiver that calls
            // getCurrentPlaylist sees it.
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is always included; the file name and playlist id are added only when not
     * null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }
}
