/*
 * Runs playlist jobs in the background: loading a playlist file, expanding the current playlist
 * with tracks from string-array resources, and saving a playlist to a file. Each outcome is
 * reported as a local broadcast, and each step is written as a status to private shared
 * preferences, where static helpers let other components check it. Requests are queued and handled
 * one at a time on the worker thread in onHandleIntent. A cancel request is acted on right away in
 * onStartCommand, on the main thread, through the loader and expander fields the worker is using.
 * A loaded or expanded playlist is kept in a static field, which later expand and save requests
 * use.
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

public class AudioplayerPlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread and read on the worker thread, hence volatile. It is never reset, so
     * once set, every later load or expand handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the expander from the latest call, so that cancel and onDestroy can reach it from
     * another thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Holds the loader from the latest load or save, replaced on each call, for the same reason.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private static String PACKAGE_PREFIX = "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579090784_d666bd096f.";
    private static String GROUP_NAME = "PlaylistManager";
    /**
     * Names the shared preferences file where the status is stored, and is also the base for the
     * action and broadcast names.
     */
    private static String PRIVATE_PREF_NAME = PACKAGE_PREFIX + GROUP_NAME;
    private static String ACTION_PREFIX = PRIVATE_PREF_NAME + ".action.";
    public static String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static String BROADCAST_PREFIX = PRIVATE_PREF_NAME + ".broadcast.";
    static String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static String ERROR = BROADCAST_PREFIX + "ERROR";
    // Extras use a shorter prefix than actions and broadcasts
    private static String EXTRA_PREFIX = "com.sampledev.DJDUGEM2018RemixSouQy." + GROUP_NAME + ".extra.";
    public static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Key under which the status name is stored in the preferences file.
     */
    public static String STATUS = "STATUS";
    /**
     * Mirrors the last value passed to setStatus. broadcastError reads it, so setStatus must run
     * before each error broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public AudioplayerPlaylistManager() {
        super("Audioplayer_1579090784_d666bd096f_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
     * uses one day instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because onHandleIntent runs queued intents in order, so a cancel would
            // reach it only after the running job had finished.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.fileLoader != null) {
                    this.fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued here, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default max age is one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once with ERROR_LOADING, and no loader is created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist loaded = loadPlaylist(fileName, maxAgeMillis);
                // Checked after loadPlaylist returns, so a cancel that arrives during the load
                // wins over a loaded playlist. The expander check also catches an earlier
                // expansion that was cancelled.
                if (this.cancelled || (this.fileLoader != null && this.fileLoader.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loaded != null) {
                    // This call also stores the playlist as currentPlaylist.
                    broadcastPlaylistLoaded(fileName, loaded);
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read into a local once, so the whole job uses one playlist even if the static
                // field changes.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing extra gives 0, which is not a valid resource id, so expandPlaylist
                    // needs all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null name passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING. An empty name turns saving off here.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        // The playlistId captured above is used in the error branches below. It is
                        // the source's id, which is also passed to the expander.
                        expanded = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The order is: notify AudioService, then broadcast (which replaces
                        // currentPlaylist), then save the expanded playlist directly.
                        AudioService.onPlaylistExpanded(expanded);
                        broadcastPlaylistExpanded(expanded);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing has been loaded or expanded yet, so the error carries no file name
                    // or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist handles a null currentPlaylist or file name by reporting
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader for each load replaces the previous one, so a cancel affects only the
        // newest loader.
        this.fileLoader = new Playlist.PlaylistLoader();
        if (this.fileLoader != null) {
            try {
                // Taken before open, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                this.fileLoader.open(this, fileName);
                // If the load was cancelled without failing, the playlist stays null and the
                // status stays LOADING. The caller then reports the cancel.
                if (!this.fileLoader.isCancelled() && !this.fileLoader.hasFailed()) {
                    long age = now - this.fileLoader.timestamp;
                    // Example: maxAgeMillis is one day (86,400,000 ms) and the file is stamped two
                    // days before now, so age is 172,800,000 ms and the result is STALE. A
                    // timestamp later than now gives a negative age, which also counts as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.fileLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else if (this.fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    private Playlist expandPlaylist(Playlist source, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Resources resources = getResources();
        Playlist playlist = null;
        if (resources != null) {
            // Only the source's id, name and the four metadata fields below are passed to the
            // expander. The source's tracks are not.
            this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
            if (this.playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander expander = this.playlistExpander;
                expander.description = source.description;
                expander.author = source.author;
                expander.artwork = source.artwork;
                expander.url = source.url;
                // The four arrays are passed in the same order as the resource ids.
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a new loader and stores it in the field, so that onDestroy can see
        // whether a save is in progress.
        this.fileLoader = new Playlist.PlaylistLoader(playlist);
        if (this.fileLoader == null) {
            return;
        }
        try {
            this.fileLoader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String fileName, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Loading replaces the shared current playlist here, not in loadPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Expansion replaces the shared current playlist in the same way.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status was set last, which tells receivers the kind of error.
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // commit writes synchronously, so another component that calls readStatus right after sees
        // the new value.
        saveStatus(STATUS, playlistStatus);
    }

    private void saveStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PRIVATE_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PRIVATE_PREF_NAME, Context.MODE_PRIVATE);
        // A missing key or missing preferences gives UNKNOWN. A stored name that does not match a
        // constant makes valueOf throw.
        return (prefs == null || !prefs.contains(STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus stored = readStatus(context);
        return stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an expansion can end with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus stored = readStatus(context);
        return stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING;
    }

    public static String getPackagePrefix() {
        // Ends with a dot and shares its base with the action and broadcast names.
        return PRIVATE_PREF_NAME + ".";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the broadcast manager is set before the
        // first broadcast.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the loader cancelled only while it is loading or saving and the status is not
        // SAVING. A save whose status is SAVING is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.fileLoader == null || (!this.fileLoader.isLoading() && !this.fileLoader.isSaving()))) {
            this.fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // A pending or running expansion is cancelled when the service is destroyed.
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
