/*
 * Serves playlist load, expand and save requests sent as intents, and keeps the resulting playlist
 * in a static field that the rest of the process reads through getCurrentPlaylist. A load opens a
 * file through Playlist.PlaylistLoader and rejects it when it is older than the max age. An expand
 * builds a new playlist on top of the current one from four string-array resources and may then
 * chain a save. A save writes the current playlist. Each outcome is first passed to setStatus and
 * then reported as a local broadcast whose status extra carries that value.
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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Cancel
 * requests are acted on in onStartCommand on the main thread, so they can flag a job that is
 * already running. Each status change is also written to SharedPreferences so that readStatus()
 * can report it from elsewhere.
 */
public class Audioplayer_1579090847_cc66f3ee2f_PlaylistManager extends IntentService {

    /**
     * PACKAGE is the root of both PREFIX and EXTRA_PREFIX.
     */
    private static final String PACKAGE = "com.albetro.DJDUGEM2018RemixSouQy";

    /**
     * PREFIX is both the start of every action name and the SharedPreferences file name. Changing
     * it orphans the stored status and breaks receivers that match on these actions.
     */
    private static final String PREFIX = PACKAGE + ".Audioplayer_1579090847_cc66f3ee2f" + ".PlaylistManager";

    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = PACKAGE + ".PlaylistManager.extra";

    /**
     * This is the only key written to the PREFIX preferences file, and it holds
     * PlaylistStatus.name().
     */
    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD = PREFIX + ".action.LOAD";

    private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";

    private static final String ACTION_SAVE = PREFIX + ".action.SAVE";

    private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";

    /**
     * Every broadcast adds this category, so a receiver's IntentFilter must list CATEGORY_DEFAULT
     * or the broadcast will not match it.
     */
    private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;

    private static final String BROADCAST_ACTION_PREFIX = PREFIX + ".broadcast";

    private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";

    /**
     * NOT_LOADED broadcasts carry the status extra, so receivers can tell STALE, NOT_FOUND and
     * ERROR_LOADING apart.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX +
        ".PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";

    private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";

    /**
     * ERROR broadcasts always carry the status extra, and carry the filename and playlist id only
     * when these are non-null.
     */
    private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";

    /**
     * Read from load, expand and save requests, and written to LOADED, NOT_LOADED, SAVED and some
     * ERROR broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";

    /**
     * A value of 0 or below turns the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

    /**
     * 24 h = 86,400,000 ms. This is used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24L*60L*60L*1000L;

    /**
     * Honoured only by the expand action, and only together with a non-empty filename.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

    /**
     * The four *_RES_ID extras name string-array resources that are read during an expand.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back into an enum with valueOf.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

    /**
     * Holds Playlist.id on LOADED and EXPANDED broadcasts and on ERROR broadcasts from the expand
     * path.
     */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

    /**
     * These fields are volatile because the worker thread writes them and onStartCommand/onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the most recent loader, whether created for a load or for a save. onStartCommand and
     * onDestroy flag it through its state field.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * A new expander is created for each expand and kept after the expand finishes. The load path
     * also checks it for cancellation.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Nothing resets this flag, so once a cancel arrives it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate. Every broadcast goes through it, so broadcasts reach only receivers
     * registered in this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static so the playlist outlives this service, which stops once its queue is empty.
     */
    private static Playlist currentPlaylist;

    /**
     * Builds an explicit intent for this service. Passing it to startService queues a load of
     * filename with the age check off.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audioplayer_1579090847_cc66f3ee2f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 accepts a saved playlist of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Example: getPrefix() + "broadcast.ERROR" equals BROADCAST_ACTION_ERROR, so receivers can
     * rebuild the broadcast action names. Extra keys use EXTRA_PREFIX and cannot be built from
     * this.
     */
    public static String getPrefix() {
        return PREFIX + ".";
    }

    public Audioplayer_1579090847_cc66f3ee2f_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1579090847_cc66f3ee2f_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs before the intent is queued, so a cancel reaches a job that is still running. The
     * cancel intent is still passed to super and later reaches onHandleIntent, which ignores it.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker reads this flag after a load returns and before an expand starts.
                cancelled = true;
                if (loader != null) {
                    // Unlike onDestroy, this does not check for SAVING, so a loader held for a
                    // save is flagged as well.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy below, which again cancels a load or expander but
                // leaves a save alone.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy() {
        // While saving, loader holds the save loader, so it is left to finish rather than being
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            if (loader.isLoading() || loader.isSaving()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Only a pending or running expander is cancelled; a finished one is left as it is.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // super.onDestroy ends the worker thread, so any intents still queued are not handled.
        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before any check, so readStatus reports LOADING for the whole time the
                // file is being opened.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 24 h. createLoadIntent always sends 0, which means
                // any age.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A null filename is broadcast without a filename extra. An empty filename is
                // broadcast with it.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with LOADING
                    // left in place when the loader was cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loading returns. A playlist read during a
                    // cancel is dropped and currentPlaylist stays unchanged.
                    if (cancelled || ((loader != null) && loader.isCancelled())
                            || ((expander != null) && expander.isCancelled())) {
                        // This may replace FRESH, because loadPlaylist sets FRESH before this
                        // check runs.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastLoadedIntent = new Intent();
                                broadcastLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                broadcastLoadedIntent.addCategory(BROADCAST_CATEGORY);
                                // Set before broadcasting so receivers calling
                                // getCurrentPlaylist() see the new playlist.
                                currentPlaylist = playlist;
                                broadcastLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastLoadedIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(BROADCAST_CATEGORY);
                            // The status is whatever loadPlaylist left: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Set before the null check, so an expand with no playlist still shows EXPANDING
                // and then ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expand works from one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // All four resource ids must be supplied. getStringArray throws
                    // Resources.NotFoundException for the default 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a non-empty name. A null name passes this check
                    // but ends as ERROR_SAVING in savePlaylist.
                    boolean saveAfterExpanding = (!"".equals(expandedFilename)) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // Only a cancel that arrived before this point stops the expand here. A later
                    // cancel acts through expander.cancel() and is caught by the isCancelled check
                    // below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before the arrays are read, so a cancel in
                            // onStartCommand can reach this expander.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // These are copied so the expanded playlist keeps the source
                                // playlist's metadata.
                                expander.author = playlist.author;
                                expander.artwork = playlist.artwork;
                                expander.description = playlist.description;
                                expander.url = playlist.url;
                                newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build() so a cancel during expansion discards the result and
                    // keeps currentPlaylist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // newPlaylist is also null when getResources() returned null, and that
                        // case ends as ERROR_EXPANDING.
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told before currentPlaylist is replaced and before
                            // the EXPANDED broadcast is sent.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            if (newPlaylist != null) {
                                Intent broadcastExpandedIntent = new Intent();
                                broadcastExpandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                                broadcastExpandedIntent.addCategory(BROADCAST_CATEGORY);
                                currentPlaylist = newPlaylist;
                                broadcastExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                localBroadcastManager.sendBroadcast(broadcastExpandedIntent);
                            }
                            // The save runs after the EXPANDED broadcast, so status goes EXPANDED,
                            // then SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, expandedFilename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Neither a filename nor a playlist id is known here, so the ERROR broadcast
                    // carries only the status.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set even if savePlaylist then rejects its arguments, giving SAVING
                // followed by ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Each call creates a fresh loader and replaces the previous one in the field, so a cancel
        // reaches this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open() so the time spent reading the file is not counted as age.
                long nowMillisecs = System.currentTimeMillis();
                // FileNotFoundException extends IOException, so its catch block must stay before
                // the IOException one; a missing file becomes NOT_FOUND.
                loader.open(this, filename);
                // A cancelled open that has not failed sets no status here. That leaves LOADING,
                // which onHandleIntent then turns into CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMs = nowMillisecs - loader.timestamp;
                    // Max age <= 0 accepts any age. Otherwise the age must be 0..max, and a
                    // timestamp in the future is STALE. Example: saved 25 h ago with the 24 h
                    // default gives 90,000,000 > 86,400,000, so STALE and null is returned.
                    if ((maxAgeMillisecs <= 0) || ((ageMs >= 0) && (ageMs <= maxAgeMillisecs))) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and sets currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // Example: with a max of 3,600,000 and a timestamp 5,000 ms after now,
                        // ageMs is -5,000, which fails ageMs >= 0, so the result is STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null/empty filename skips the write and broadcasts ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            success = false;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here is what lets onDestroy see SAVING and leave this save running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // Any IOException leaves success false, and the method then ends in
                    // ERROR_SAVING.
                    loader.save(this, filename);
                    success = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // On failure the ERROR broadcast carries the filename only if it is non-null.
        if (success) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sent only after a successful write, so filename is always non-empty here.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Callers must set status first, since the broadcast reports the current field value.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN if no status has been stored. valueOf throws IllegalArgumentException if the
     * stored name matches no PlaylistStatus constant, for example after a rename.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Uses the same file name as putStatus, so any context in the app can read the service's
        // last status without holding a reference to it.
        SharedPreferences preferences = context.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS)) {
            result = PlaylistStatus.valueOf(
                preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Stores value.name() under key, and readStatus parses it back with valueOf.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so the stored status is in place before any
                // following broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Keeps the field and the stored copy in step. broadcastError reads the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    /**
     * These helpers read the stored value, not the field, so they report the last status written,
     * even one left by an earlier service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as true both here and in isSavingOrExpanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next expand or save acts on.
     */
    static void setCurrentPlaylist(Playlist current) {
        Audioplayer_1579090847_cc66f3ee2f_PlaylistManager.currentPlaylist = current;
    }
}
